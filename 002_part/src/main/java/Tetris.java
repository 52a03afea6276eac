/*
 * Runs the MIDlet's life cycle and its game loop. startApp calls Game.start on the first
 * invocation and startGame later; startGame creates the engine, root scene and game thread once,
 * and afterwards posts a resume event. pauseApp records the pause time and posts a pause event.
 * The loop in run sleeps 10 ms, drains the event queue of packed longs under Game.lock, ticks the
 * scene with time that excludes paused spans, auto-repeats a held key, repaints when the screen
 * has dirty regions and works through the engine's load queue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Tetris extends MIDlet implements Runnable
{
	public Thread gameThread;
	public volatile boolean destroyed;
	public volatile boolean paused;
	public boolean started = false;
	public boolean pauseButtonPressed;
	public boolean needsRepaint;
	public boolean needsRestart;
	/**
	 * Game time is measured from here; startApp moves it forward by each paused span.
	 */
	public int startTime = (int)System.currentTimeMillis();
	/**
	 * -1 means not paused; otherwise the time the first pauseApp call was seen.
	 */
	public int pauseTime = -1;
	public boolean hidden;
	public boolean resumeFlag;
	public int lastEvent;
	
	public Tetris()
	{
		// Queue of up to 8 events, each holding the type in the high 32 bits and the argument in
		// the low 32 bits.
		evtq = new long[8];
		evtqHold = false;
		repaintCancelled = false;
		message = "";
		subithand = false;
		started = false;
		needsRestart = false;
		lastEvent = -1;
		firstInvocation = true;
		Game.midlet = this;
	}

	public final void startApp() 
	{
		// shift the start time by the time spent paused
		if(pauseTime != -1)
		{
			// Example: paused at 10000 ms and resumed at 13000 ms moves startTime forward by 3000,
			// so game time does not advance across the pause.
			startTime += (int)System.currentTimeMillis() - pauseTime;
			pauseTime = -1;
		}		
		// firstInvocation stays true until run has set up the canvas.
		if(firstInvocation)
		{
			try {
			     Game.start(this, this);
			     return;
			} catch (IllegalMonitorStateException e) {
			     return;
			}
		}
		else
		{
			startGame();
		}
	}

	public final void pauseApp() 
	{
		int timeStamp = (int)System.currentTimeMillis();		
		// Only the first pause timestamp is kept until startApp clears it.
		if(pauseTime == -1)pauseTime = timeStamp;
		
		// Pause event type 2 is posted only once the game is running and not already paused or
		// destroyed.
		if(!paused && !firstInvocation && !destroyed)
		{
			pauseButtonPressed = true;
			Game.postEvent(0xffffffff, 2, this);
		}
	}
	
	/**
	 * Only the flag is set; the game loop sees it and leaves.
	 */
	public final void destroyApp(boolean unconditional) 
	{
		if(!destroyed)
		{
			destroyed = true;
		}
	}

	public void run()
	{
		Game.canvas = new GameCanvas();
		Game.dirty = true;

		Display.getDisplay(this).setCurrent(Game.canvas);
		firstInvocation = false;
		int timeStamp;
		while(!destroyed)
		{
			try 
			{
				Thread.sleep(10);
			} 
			catch (Exception ignored) 
			{
			}

			synchronized(Game.lock)
			{
				// evtqHold stops draining until the end of this block, where it is cleared again.
				while(evtqCount > 0 && !evtqHold)
				{

					int evtArg ;
					int evtType; 

					synchronized(evtq)
					{
						// low word: event argument, high word: event type
						long evt = evtq[0];
						evtArg = (int)(evt & 0xFFFFFFFF);
						evtType = (int)(evt >> 32);
						// Remaining entries shift down one slot; all seven moves are done whatever
						// the count.
						if(evtqCount > 1)
						{
							for (int i = 0; i < 7; i++) 
							{
								evtq[i] = evtq[i + 1];
							}
						}
						evtqCount--;
					}

					switch(evtType)
					{
						// Type 1 is a key press; type 0 releases a key only if it matches the
						// scene's held key.
						case 1:
							Game.keyEvent(Game.mapKey(evtArg, Game.canvas), true, Game.rootScene);
							break;
						case 0:
							int key = Game.mapKey(evtArg, Game.canvas);

							if(Game.rootScene.heldKey == key)
							{
								Game.keyEvent(key, false, Game.rootScene);
							} 					

							break;
						case 8:
							GameCanvas canvas = Game.canvas;
							// Touch events pack x in the high 16 bits and y in the low 16 bits of
							// the argument.
							short gx = (short) (evtArg >>> 16);
							short gy = (short) (evtArg & 0xFFFF);
							if (Game.engine.scene != null)
							{
								Game.invalidate(Game.engine.scene);
								Scene scene = Game.engine.scene;
								int[] area = Game.makeArea(gx, gy, Game.screen.rects[2]);
								int[] firstArea = Game.copyArea(Game.screen.rects);
								firstArea[0] = gx;
								firstArea[1] = gy;
								Game.addArea(area);
								Game.touch(gx, gy, scene);
								canvas.screen = (MidpGraphics) Game.screen;
							}					
							break;
						// Pause: the scene is suspended if it is not already, and further ticks
						// stop because paused is set.
						case 2:
							needsRepaint = false;
							paused = true;
							Scene scene = Game.engine.scene;
							if(!scene.suspended)
							{
								Game.invalidate(scene);
								Game.setSuspended(true, scene);
							}
							pauseButtonPressed = true;
							break;
						// Resume: the game canvas is made current again and, if paused, the scene
						// is unsuspended, held keys released and state restored before ticking
						// starts again.
						case 4:
							if(Display.getDisplay(this).getCurrent() != Game.canvas)
							{
								Display.getDisplay(this).setCurrent(Game.canvas);
								Game.invalidate(Game.engine.scene);
							}

							hidden = false;
							if(paused)
							{
								Game.invalidate(Game.engine.scene);
								Scene scene1 = Game.engine.scene;
								if(scene1.suspended)
								{
									System.currentTimeMillis();
									Game.invalidate(scene1);
									Game.setSuspended(false, scene1);
								}
	
								Game.releaseKeys();
								Game.restoreState(resumeFlag);
                        	try 
                        	{
                        	        Thread.sleep(1);
                        	} 
                        	catch (InterruptedException ignored) 
                        	{
                       	        }
	                        paused = false;
                        	started = true;                        				
                    		}
    				break;							
					}
				}
				evtqHold = false;
			}
				 
			// A pending restart waits until the canvas is shown; startApp then goes to startGame
			// since firstInvocation is false.
			if(needsRestart && ((Displayable)Game.canvas).isShown()) 
			{ 
				needsRestart = false;
				startApp(); 
			}

			if(paused) continue;

			timeStamp = (int) System.currentTimeMillis();

			synchronized(Game.lock)
			{
				GameCanvas canvas = Game.canvas;
				int time = 0;
				// While a pause time is set, game time stays frozen at the moment of the pause.
				if (pauseTime == -1)time = (int) System.currentTimeMillis() - startTime;
				else time =  pauseTime - startTime;
				Scene scene = Game.engine.scene;
				int delta = time -  canvas.lastTime;
				int heldKey = scene.heldKey;
				int y = scene.repeatTimer;
				// auto-repeat the held key: first after 500 ms, then every 150 ms
				if(heldKey != 0) 
				{
					// 0x7FFFFFFF marks a press whose repeat has not started; starting at -350 puts
					// the 150 ms threshold 500 ms away.
					if (y == 0x7FFFFFFF)
					{
						y = -350;
					}
					else
					{
						y += delta;
						if(y > 150)
						{
							Actor focus = scene.focus;
							int key = heldKey;
							// The held key is passed through the scene's keyMap when it has an
							// entry, then sent to the focused actor as message -119.
							if(scene.keyMap[key] != 0)
							{
								key = scene.keyMap[key];
							}
			
							Game.sendMessage(focus, -119, key, focus);
							y = 0;
						} 
					}
				}
				scene.repeatTimer = y;
				scene.app.tick(time, delta);
				canvas.lastTime = time;	    
				Game.dirty = true;
			}
				
			if(destroyed)
				break;

			if(Game.dirty)
			{
				// Repainting is skipped unless the screen has dirty regions; serviceRepaints makes
				// the paint finish before the loop continues.
				if(Game.screen.dirtyCount > 0)
				{
					((Canvas)Game.canvas).repaint();
					try 
					{
						((Canvas)Game.canvas).serviceRepaints();
					}catch (Exception ignored) 
					{
					}
				}
			}    	    

			synchronized(Game.lock)
			{
				Vector repaintQ = Game.engine.loadQueue;
				Canvas2 nodes;
				// Resources load in queue order; the head is removed only once loaded, otherwise
				// loading stops and resumes on the next pass.
				while(!repaintQ.isEmpty())
				{
					nodes = (Canvas2) repaintQ.elementAt(0);
					Game.load(nodes);
					if(Game.isLoaded(nodes))
					{
						repaintQ.removeElement(nodes);
					}
					else 
					{
						break;
					}
				}
			}
		}
	}

	public long evtq[];
	public boolean evtqHold;
	public int evtqCount;
	public boolean subithand;
	public String message;
	public boolean repaintCancelled;
	public boolean firstInvocation;

	/**
	 * subithand is cleared first so startGame can post the resume event.
	 */
	public final void resume()
	{
		subithand = false;
		startGame();
	}		

	public final void startGame()
	{
		// The engine, 240 by 320 back buffer, root scene and game thread are created only on the
		// first call; later calls post resume event type 4 when the game needs a repaint or is
		// paused.
		if(gameThread == null && firstInvocation)
		{
			gameThread = new Thread(this);
			Game.engine = new Engine();
			Game.engine.midlet = this;
			Game.setBackBuffer(Game.createImage(240, 320, 16));
			Game.rootScene = new Scene(0);
			gameThread.start();						
		}
		else if(!subithand && (needsRepaint || paused))
			Game.postEvent(0xffffffff, 4, this);	
	}							        
    
}
