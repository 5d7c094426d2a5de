/*
 * Builds a SubscriptionInfo whose fields contain backslashes, commas and equals signs, prints it,
 * then rebuilds one from its id with newInstance and prints that, so the two lines can be
 * compared.
 */
package com.galtaren.jmsx.proxy.test;

import com.galtaren.jmsx.proxy.SubscriptionInfo;

public class TestSubscriptionInfo
{
    public TestSubscriptionInfo()
    {
    }

    public static void main(String[] args)
    {
        // In Java source "TOPI\\CCAA" holds a single backslash, and the last argument ends in one
        // backslash.
        SubscriptionInfo info1 = new SubscriptionInfo("BasicHandler", "SOME=TOPIC", null, "TOPI\\CCAA", null, "A=B, C=D, E=F G=Y\\");
        System.out.println(info1.toString());

        SubscriptionInfo info2 = SubscriptionInfo.newInstance(info1.getId());
        System.out.println(info2.toString());

        System.exit(0);
    }
}
