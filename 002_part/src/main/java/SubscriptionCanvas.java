/*
 * Shows a subscription screen and checks a subscription over HTTP. paint word-wraps Game.message
 * in white on black to the canvas width. run requests a URL built from application properties,
 * reads one character of the reply, and either records an expiry and proceeds, retries through
 * Game.state and Game.proceed while the retry count read through Game.retryCount is positive, or
 * shows one of the Game.settings messages. commandAction handles play, cancel (opens
 * Game.settings[2] with platformRequest) and retry, and showError adds the error command that
 * commandAction treats like retry.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SubscriptionCanvas extends Canvas implements Runnable, CommandListener
{


    /**
     * Key input is ignored here; this screen is driven only by commands.
     */
    public final void keyPressed(int keyCode)
    {
     
    }

    public final void keyReleased(int keyCode)
    {
     
    }

    public final void paint(Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
  
        			String remain = Game.message;
	           int newLines = 0;
         // word-wrap the message to the screen width
         while (remain.length()!=0)
    {
     
        // Leading spaces are dropped one per pass, so a line never starts with a space.
        if (remain.startsWith(" "))
        {
            remain = remain.substring(1);
        }
        else
        {
       
        int width = 0;
        int lastBreak = 0;
        int charsInLine = 0;
        boolean wholeStringFitted = false;
        // Characters are measured until the next one would pass the canvas width; lastBreak
        // records the last space seen and wholeStringFitted marks reaching the end.
        for (int i = 0; i < remain.length(); i++)		
        {
            int char_width = ((Graphics)graphics).getFont().charWidth(remain.charAt(i));
	   	            if (width + char_width > getWidth())
            {
            	   break;
	           }	
	            width += char_width;
            if (remain.charAt(i) == ' ')
            {
                lastBreak = i;
	            }
        		charsInLine++;
      		            if (i == remain.length() - 1)
                wholeStringFitted = true;
	        }
		        // The line is cut at the last space only when the rest does not fit. Example: if
		        // "hello wor" of "hello world" fits, lastBreak is 5 and "hello" is drawn, leaving
		        // " world".
		        if (lastBreak > 0 && !wholeStringFitted)
		            charsInLine = lastBreak;
         try
		       
            {
			            // Each row sits one font height plus one pixel below the previous one; if
			            // drawing the measured part throws, the whole remainder is drawn on this
			            // row instead.
			            graphics.drawString(remain.substring(0, charsInLine), 0, (graphics.getFont().getHeight()+1) * newLines , Graphics.TOP|Graphics.LEFT);
	        }
        catch (Exception e)
           {
                graphics.drawString(remain, 0, (graphics.getFont().getHeight()+1) * newLines , Graphics.TOP|Graphics.LEFT);
            }
     			     // The drawn characters are removed and the next row starts from the rest.
     			     if (charsInLine >= remain.length())
                remain = "";
          else
              	            remain = remain.substring(charsInLine);
            newLines++;
		      }
	    }
	}
	
    /**
     * Play marks the check done and shows the main screen; cancel opens a web page; retry and the
     * error command restart the check.
     */
    public final void commandAction(Command cmd, Displayable dsp)
    {
        if (cmd == Game.playCommand)
        {
								       //Start playing the game
            Game.subscriptionChecked = true;
            Game.showScreen(Game.mainScreen);
            return;
        }
        else if (cmd == Game.cancelCommand)// Cancel Subscription Option
        {
        	((Displayable)Game.subscriptionCanvas).removeCommand(Game.cancelCommand);
        	((Displayable)Game.subscriptionCanvas).removeCommand(Game.retryCommand);
        	
		// The main screen is shown only when platformRequest returns; each failure kind shows its
		// own message through showError.
		SubscriptionCanvas subButtonsCanvas = Game.subscriptionCanvas;
		try {
           		Game.midlet.platformRequest(Game.settings[2]);
           		Game.showScreen(Game.mainScreen);
		} catch (SecurityException e){
                  subButtonsCanvas.showError("The application is not signed.");
                } catch (ConnectionNotFoundException e) {
                 subButtonsCanvas.showError("We are unable to open browser.\n Please visit the following link to cancel subscription.");
                } catch (Exception e) {
                          subButtonsCanvas.showError("Some unknown error occured while launching browser.");
		}
	} else if (cmd == Game.retryCommand || cmd == Game.errorCommand) {  //Try Again option
	
                         ((Displayable)Game.subscriptionCanvas).removeCommand(Game.errorCommand);
			((Displayable)Game.subscriptionCanvas).removeCommand(Game.cancelCommand);						
			((Displayable)Game.subscriptionCanvas).removeCommand(Game.retryCommand);
						
			// launchMode 0 selects state 3, any other value state 4, before Game.proceed
			// continues.
			Game.state = (Game.launchMode == 0) ? 3 : 4;
			Game.proceed();
        }
    }

	/**
	 * errorCommand is added so the user can retry; the message ends with Game.settings[2].
	 */
	private void showError(String errStr) {
		((Displayable)Game.subscriptionCanvas).addCommand(Game.errorCommand);
		Game.showMessage(errStr+"\n "+Game.settings[2], this);
	}
	
    public final void run()
    {
        // The request URL is Subscription_ServerUrl with sellId and subNo query parameters taken
        // from application properties.
        StringBuffer baseURL=new StringBuffer(Game.midlet.getAppProperty("Subscription_ServerUrl"));
	baseURL.append("?sellId=");
	baseURL.append(Game.midlet.getAppProperty("Subscription_SellableEntityId"));
	baseURL.append("&subNo=");
	baseURL.append(Game.midlet.getAppProperty("CarrierDeviceId"));
	        InputStream is=null;
		        HttpConnection httpConn=null;
	        try
        {       
	                httpConn = (HttpConnection) Connector.open(baseURL.toString());
		                      is = httpConn.openInputStream();
	              int rc = httpConn.getResponseCode();
		               // Any response code other than 200 or 100 is handled like a thrown
		               // exception: the retry count drops by one and the check proceeds, or, with
		               // no retries left, Game.settings[1] is shown.
		               if (rc != HttpConnection.HTTP_OK && rc != 100)
        	       {
                	        int maxRetries = Game.retryCount(-1);
					if (maxRetries > 0) {
                        	        Game.state = 3;
				                Game.retryCount(maxRetries - 1);
				                Game.subscriptionChecked = true;
		                                Game.proceed();
	                        }
        	                else {
                	                Game.subscriptionChecked = true;
                        	        Game.showMessage(Game.settings[1], this);
	                        }
        	        }
	                else
        	         {
                	       // Only the first byte of the body is read; '1' marks an active
                	       // subscription.
                	       char readVal = (char) is.read();
	                       if (readVal == '1')
        	                {
                	                // The expiry is the current time plus Game.settings[5] read as
                	                // milliseconds, and the retry count is set back to 5.
                	                Game.setExpiry((int) System.currentTimeMillis() + Long.parseLong(Game.settings[5]));
                        	        Game.retryCount(5);
                                Game.subscriptionChecked = true;
	                                Game.proceed();
        	                }
                	        else
	                        {
        	                        Game.subscriptionChecked = true;
                	                // Game.settings[4] is shown when more than Game.settings[7]
                	                // milliseconds have passed since installTime or an expiry is
                	                // already set; otherwise the game continues.
                	                if (((int) System.currentTimeMillis() - Game.installTime) > Long.parseLong(Game.settings[7]) || Game.expiry != -1L)
	        	                {
		                                Game.showMessage(Game.settings[4], this);
                        	        }
                                    else{
                                        Game.proceed();
                                    }
	                       }
        	       }
	        }
        catch (Exception e)
		       {
                int maxRetries = Game.retryCount(-1);
				if (maxRetries > 0) {
                        Game.state = 3;
			Game.retryCount(maxRetries - 1);
	                Game.subscriptionChecked = true;
                        Game.proceed();
                }
                else {				
                   Game.subscriptionChecked = true;
                   Game.showMessage(Game.settings[1], this);                   
              }               
        }
		finally
        {
            // subscriptionThread is cleared on every exit path, and close errors are ignored so
            // both close calls run.
            Game.subscriptionThread = null;
	        try {if (is != null)is.close();} catch (Exception e) {}
            try {if (httpConn != null)httpConn.close();} catch (Exception e) {}
        }

	}
}
