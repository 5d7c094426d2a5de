// Stand-in for the progress.message.jclient JMS client (not served by any registry): hands on to
// the ActiveMQ client, with only the members this project calls.
package progress.message.jclient;

/** Delivery modes beyond JMS's own. */
public interface DeliveryMode extends javax.jms.DeliveryMode
{
    /** Messages that may be dropped when a subscriber falls behind. */
    int DISCARDABLE = 104;
}
