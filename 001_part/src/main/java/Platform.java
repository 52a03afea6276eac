import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;

public final class Platform
{
    private byte state = 1;
    
    private String url;

    public Platform(MIDlet midlet)
    {
        String s = midlet.getAppProperty("sony.motricity.url");
        String s1 = midlet.getAppProperty("CarrierDeviceId");
        String s2 = midlet.getAppProperty("sony.motricity.instanceIdentifier");
		
        url = (new StringBuffer()).append(s).append(String.valueOf(s).indexOf("?") != -1 ? "&instanceIdentifier=" : "?instanceIdentifier=").append(urlEncode(s2)).append("&ownerIdentifier=").append(urlEncode(s1)).toString();
    }

    // 1 = licence valid, 2 = licence rejected, 3 = error or unknown response
    public final byte getStatusCategory()
    {
        if(state == 12)
            return 1;
        if(state >= 5 && state <= 10)
            return 2;
        return 3;
    }

    public final void fetchStatus()
    {
        state = 1;
        Connection connection = null;
        InputStream inputstream = null;
        System.out.println(url);
        StringBuffer stringbuffer = new StringBuffer();
            try
            {
            	int xpos = -1;
            	int regionX = -1;
            	int regionY = -1;
                int j;
                connection = (HttpConnection)Connector.open(url);
                inputstream = ((InputConnection)connection).openInputStream();
                while((j = inputstream.read()) != -1) 
                {
                	stringbuffer.append((char)j);
                	xpos++;
                	if( regionX != -1 || stringbuffer.charAt(xpos) != ':' )
                		continue;

					if( regionY == -1)
					{
						String s = stringbuffer.toString();
						if(s.equals("FAILURE:")) 
							regionY = xpos;
						else if(s.equals("SUCCESS:")) 
						{
							regionX = xpos;
							state = 12;
						}
						continue;
					}
					
					regionX = xpos;
					String s1= stringbuffer.toString();
					
					if(s1.equals("FAILURE:EXPIRED:")) 
                      state = 5;
					else if(s1.equals("FAILURE:DB_ERROR:")) 
						state = 4;
					else if(s1.equals("FAILURE:INVALID_OWNERIDENTIFIER:")) 
						state = 6;
					else if(s1.equals("FAILURE:INVALID_INSTANCEIDENTIFIER:")) 
						state = 7;
					else if(s1.equals("FAILURE:NO_INSTANCEIDENTIFIER_OWNERIDENTIFIER:")) 
						state = 8;
					else if(s1.equals("FAILURE:NO_OWNERIDENTIFIER:")) 
						state = 9;
					else if(s1.equals("FAILURE:NO_INSTANCEIDENTIFIER:")) 
						state = 10;
					else 
						state = 11;
                }
                stringbuffer.toString();
            }
            catch(Exception exception) 
            {
            	if(state == 1)
                 state = 3;
            }
            
            try
            {
                if(inputstream != null)
                    inputstream.close();
                if(connection != null)
                    connection.close();
            }
            catch(Exception exception1) { }
    }

    // Form-style URL encoding; only the low byte of each char is written as %XX
    private static String urlEncode(String s)
    {
        if(s == null)
            return null;
        StringBuffer stringbuffer = new StringBuffer();
        char c;
        for(int i = 0; i < s.length(); i++)
            if((c = s.charAt(i)) == '-' || c == '_' || c == '.' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                stringbuffer.append(c);
            } else {
                if(c == ' ')
                {
                    stringbuffer.append('+');
                    continue;
                }
                String s1;
                if((s1 = Integer.toHexString(c)) != null && s1.length() > 0)
                {
                    stringbuffer.append('%');
                    if(s1.length() > 1)
                        stringbuffer.append(s1.charAt(s1.length() - 2));
                    else
                        stringbuffer.append('0');
                    stringbuffer.append(s1.charAt(s1.length() - 1));
                }
            }

        return stringbuffer.toString();
    }
}
