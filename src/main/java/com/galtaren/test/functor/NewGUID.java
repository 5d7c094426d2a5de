/*
 * Builds ID strings from a 'G', the local address in hex, the current time in hex and a running
 * counter in hex. The address part is computed once and cached in a static field shared by every
 * instance.
 */
package com.galtaren.test.functor;

import java.net.InetAddress;

public class NewGUID {
    private static String IPNAME = null;
    private static long GUID_COUNTER = 0;

    private String nextGUID() {
        if (IPNAME == null) {
            StringBuilder hostname = null;

            try {
                hostname = new StringBuilder();
                String hostnameWithDot = InetAddress.getLocalHost().getHostAddress();

                for (int i = 0; i < hostnameWithDot.length(); i++) {
                    if (hostnameWithDot.charAt(i) != '.') {
                        hostname.append(hostnameWithDot.charAt(i));
                    }
                }

                IPNAME = 'G' + Long.toHexString(Long.parseLong(hostname.toString()));
            } catch (Exception e) {
                e.printStackTrace();
                hostname = new StringBuilder(10).append("127001");
                // Any failure, such as an address containing non-digit characters, falls back to
                // 127001.
                IPNAME = 'G' + Long.toHexString(127001);
            }
        }

        StringBuilder buffer = new StringBuilder(IPNAME);
        buffer.append(Long.toHexString(System.currentTimeMillis()));
        buffer.append(Long.toHexString(GUID_COUNTER++));

        return buffer.toString();
    }

    public String execute() {
        return this.nextGUID();
    }
}
