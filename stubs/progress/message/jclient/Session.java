// Stand-in for the progress.message.jclient JMS client (not served by any registry): hands on to
// the ActiveMQ client, with only the members this project calls.
package progress.message.jclient;

/** A session whose subscribers may overflow to disk. */
public interface Session extends javax.jms.Session
{
    void setFlowToDisk(int flowToDisk);
}
