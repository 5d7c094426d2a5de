// Stand-in for the progress.message.jclient JMS client (not served by any registry): hands on to
// the ActiveMQ client, with only the members this project calls.
package progress.message.jclient;

import org.apache.activemq.ActiveMQConnectionFactory;

/** A topic connection factory for a broker URL, with default user and password. */
public class TopicConnectionFactory extends ActiveMQConnectionFactory
{
    public TopicConnectionFactory()
    {
    }

    public TopicConnectionFactory(String brokerURL)
    {
        super(brokerURL);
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
