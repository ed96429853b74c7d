/*
 * Holds localized message strings for this package. When the class loads, NLS.initializeMessages
 * fills each public static field from the messages bundle by matching field names, and the private
 * constructor blocks instantiation.
 */
package com.zenriza.addons.mongodb.action;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.zenriza.addons.mongodb.action.messages";

    public static String ReverseDocActionOnFind_2;

    public static String ReverseDocActionOnFind_4;

    public static String ReverseDocAction_0;

    public static String ReverseDocAction_33;

    public static String ReverseDocAction_35;

    public static String MongoClientUtil_0;

    public static String MongoClientUtil_1;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {}
}
