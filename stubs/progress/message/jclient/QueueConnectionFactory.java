// Stand-in for the progress.message.jclient JMS client (not served by any registry): hands on to
// the ActiveMQ client, with only the members this project calls.
package progress.message.jclient;

import org.apache.activemq.ActiveMQConnectionFactory;

/** A queue connection factory for a broker URL, with default user and password. */
public class QueueConnectionFactory extends ActiveMQConnectionFactory
{
    public QueueConnectionFactory()
    {
    }

    public void setDefaultUser(String user)
    {
        setUserName(user);
    }

    public void setDefaultPassword(String password)
    {
        setPassword(password);
    }
}
