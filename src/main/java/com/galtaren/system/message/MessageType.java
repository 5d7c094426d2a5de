/*
 * A closed set of five message types, each with its own integer code. The constructor is private,
 * so only these constants exist and they can be compared by reference.
 */
package com.galtaren.system.message;

public final class MessageType {
	int type;

	private MessageType(int _type)
	{
		type = _type;
	}

	public static final MessageType ERROR = new MessageType(0);
	public static final MessageType DEBUG = new MessageType(1);
	public static final MessageType INFO = new MessageType(2);
	public static final MessageType WARNING = new MessageType(3);
	public static final MessageType SECURITY = new MessageType(4);

}
