/*
 * Holds localised strings, filled by NLS from the package's "messages" bundle when the class
 * loads.
 */
package com.e1c.langtool.internal.converter;

import org.eclipse.osgi.util.NLS;

class Messages
    extends NLS
{
    private static final String BUNDLE_NAME = Messages.class.getPackageName() + ".messages"; //$NON-NLS-1$
    
    public static String AsyncConverter_Converter;

    static 
    {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

	private Messages()
	{
    }
}
