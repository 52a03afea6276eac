/**
 * A screen-like widget whose behaviour is chosen by the byte mode2, which every constructor stores
 * from its last argument before handing the rest of setup to Game. setupState, layoutChildren,
 * advance, checkHit, checkOverlap, tryMove, handleCommand and release each switch on mode2 and
 * fall back to the matching Game.base routine for modes they do not handle. Shared state lives in
 * public fields: state follows the lifecycle (the -117 event sets 1, releasing sets 8), uiBuilder
 * holds the loaded canvas whose numbered resources the layouts read, and nextUnit links queued
 * screens that the -115, -116 and -118 messages walk and detach. Timers such as workTimer and the
 * Countdown in buffer are attached in setup or layout and removed again in release.
 */
public class Building extends Widget
{

	/**
	 * The twelfth argument only selects mode2; setupBuilding gets the other eleven arguments plus
	 * the constant 23 in its place.
	 */
	public Building(byte b, int j, int i, int k, int l, int i1, int j1, boolean flag, 
			int k1, int l1, int i2, int j2) 
	{
		super(3);
		mode2 = (byte)j2;
		Game.setupBuilding(b, j, i, k, l, i1, j1, flag, k1, l1, i2, 23, this);
	}

	public void refresh()
	{
		Game.invalidate((Actor) this);
	}

	/**
	 * Per-tick update whose work depends on mode2; most branches end in Game.baseScroll, but mode
	 * 6 defers to Widget.advance instead.
	 */
	public void advance(int time, int delta)
	{
		switch(mode2)
		{
		default:
			// Any mode2 that no case names (mode 7 among them) lands here; state 3 keeps the work
			// timer active every tick.
			if(state == 3)
				Game.activate((Updatable) this.workTimer);
			if(state != 6 && this.workTimer != null)
			{
				boolean flag;
				// The screen finishes on its own once a running work timer reaches 13700; a
				// stopped timer never triggers it, whatever its position.
				if(Game.isStopped(this.workTimer))
					flag = false;
				else
				if(this.workTimer.position >= 13700)
					flag = true;
				else
					flag = false;
				if(flag)
				{
					// Rewinding and locking the timer before issuing command 3 keeps the next tick
					// from firing it again; the early return skips baseScroll for this tick.
					this.workTimer.position = 0;
					this.workTimer.locked = true;
					handleCommand(3);
					return;
				}
			}
			Game.baseScroll(delta, this);
			return;

		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			Game.baseScroll(delta, this);
			return;

		case 5:
			// Counts level down by delta only while state is 2 to 6 and Game reports the screen
			// operating; with the 4500 set by the constructor and a delta of 100 this takes 45
			// ticks, then command 32 is issued once level is at or below 0.
			if(state >= 2 && state < 7 && Game.isOperating(this) && level > 0)
			{
				level -= delta;
				if(level <= 0)
					handleCommand(32);
			}
			Game.baseScroll(delta, this);
			return;

		case 6:
			super.advance(time, delta);
			return;
		}
	}

	/**
	 * Handles a coded event j with argument i and returns whether it was consumed; mode 6 uses the
	 * Widget handling unchanged.
	 */
	public final boolean checkHit(Actor actor, int j, int i)
	{
		if(mode2 == 6)
			return super.checkHit(actor, j, i);
		// Events -121, -120 and -119 are refused unless state is 5.
		if((j == -121 || j == -119 || j == -120) && state != 5)
			return false;
		// For these five events the actor's widget type picks a side effect first; the switch
		// below still decides the return value.
		if(j == -127 || j == -126 || j == -128 || j == -125 || j == -122)
			if((actor instanceof Widget) && Game.hasType(((Widget)actor).type, (byte)0))
			{
				Widget widget = (Widget)actor;
				boolean flag = widget.layer == 12;
				// A type-0 widget on layer 12 takes focus only for argument 1 and never for event
				// -122.
				if(flag && j != -122 && i == 1)
					Game.setFocus(0, false, widget);
			} else
			if((actor instanceof Widget) && Game.hasType(((Widget)actor).type, (byte)1))
			{
				Widget widget = (Widget)actor;
				boolean reversed = widget.reversed;
				boolean selected = widget.selected;
				boolean focusable = widget.focusable;
				byte layer = widget.layer;
				switch(layer)
				{
				case 0:
				case 1:
				case 4:
				case 11:
				case 19:
					Game.applyLayerToggle(widget, selected, reversed, layer, this);
					break;

				// Layers 7 and 18 apply the toggle to the widget itself and then to every child of
				// the third child of its second child, each with that child's own layer.
				case 7:
				case 18:
					Widget widget2 = (Widget) Game.childAt(2, (Widget) Game.childAt(1, widget));
					Game.applyLayerToggle(widget, selected, reversed, widget.layer, this);
					for(int j2 = 0; j2 < Game.childCount(widget2); j2++)
					{
						Widget widget1 = (Widget) Game.childAt(j2, widget2);
						Game.applyLayerToggle(widget1, selected, reversed, widget1.layer, this);
					}

					break;

				// Layer 5 always passes false for the reversed flag, while layer 6 passes the
				// widget's own value.
				case 5:
					Game.applyFlagToggle(widget, false, selected, focusable, this);
					break;

				case 6:
					Game.applyFlagToggle(widget, reversed, selected, focusable, this);
					break;

				case 3:
					Game.clearSelection(this);
					break;
				}
			}
		boolean flag2 = false;
		switch(j)
		{
		default:
			break;

		case -128: 
			return false;

		case -127: 
			return false;

		case -126: 
			return false;

		case -125: 
			// Event -125 with argument 0 runs the command stored in the actor's mode field, so the
			// actor is read as a Widget here.
			if(i == 0)
			{
				flag2 = true;
				handleCommand(((Widget)actor).mode);
			}
			break;

		case -122:
		if(i == 0)
		{
			// Only a -122 aimed at this screen while it is live (state 1 to 7) releases it; any
			// -122 with argument 0 still counts as handled.
			if(actor == this && state >= 1 && state < 8)
			{
				release();
				state = 8;
			}
			flag2 = true;
		}
		break;

		case -121:
		flag2 = tryMove(i, true);
		break;

		case -120:
		flag2 = tryMove(i, false);
		break;

		case -119:
		return false;

		case -117:
		// Argument 30, or an ownerId below -1, cancels the screen instead of starting it.
		if(i == 30 || this.ownerId < -1)
		{
			Game.cancel(this);
			state = 8;
			Game.invalidate(Game.runtime.app);
			// A negative ownerId is flipped back, for example -5 becomes 5, so the cancel path is
			// taken only once.
			if(this.ownerId < -1)
				this.ownerId = (byte)-this.ownerId;
		} else
		if(this.hasOwner && i == 0)
		{
			// With an owner and argument 0, the screen detaches itself and forwards the same event
			// to the next queued unit.
			Game.reparent((Widget) null, (Actor) this);
			Game.sendMessage(actor, j, i, this.nextUnit);
		} else
		{
			Game.setBusy(true, Game.runtime.app);
			state = 1;
			uiBuilder = Game.loadCanvas(ownerId, true, Game.runtime.app);
			// ownerId both picks the canvas to load and indexes the app's counts array, which
			// gains one per start.
			Game.runtime.app.counts[this.ownerId]++;
			Game.activate((Updatable) this);
		}
		flag2 = true;
		break;

		case -115:
		if(state >= 1 && state < 8)
		{
			release();
			state = 8;
		}
		break;

		case -109:
		GameApp app = Game.runtime.app;
		// The discarded flag makes the -115 to the active building go out only once, while the
		// controller reset runs on every -109.
		if(!app.discarded)
		{
			Building owner = app.activeBuilding;
			if(owner != null)
				Game.sendMessage(owner, -115, -1, owner);
			app.discarded = true;
		}
		Game.resetController(Game.controller);
		break;
		}
		return flag2;
	}

	/**
	 * Handles the queue messages that pass between linked Building screens and returns whether the
	 * event was consumed.
	 */
	public final boolean checkOverlap(Actor widget, int j, int i)
	{
		boolean flag = false;
		switch(j)
		{
		case -118: 
			Game.reparent((Widget) null, widget);
			flag = true;
			break;

		case -115: 
			// A queued successor takes the -115 in this screen's place; only the last unit in the
			// chain becomes the app's active building.
			if(nextUnit != null)
			{
				Game.reparent((Widget) null, (Actor) this);
				Game.sendMessage(widget, j, i, nextUnit);
			} else
			{
				GameApp app = Game.runtime.app;
				// The previous active building is sent -116 together with this screen before the
				// swap, so the units queued in between are unlinked.
				Game.sendMessage(app.activeBuilding, -116, -1, this);
				app.activeBuilding = this;
				app.waitTicks = 0;
				Game.changeScreen(-3);
			}
			flag = true;
			break;

		case -117:
		Game.cancel(this);
		flag = true;
		break;


		case -116: 
			// Unlink every queued unit up to this one
			Building building = (Building)widget;
			Building building1;
			// The walk stops only on reaching this, so this must sit on the nextUnit chain that
			// starts at the given actor; each unit is sent -118 along with its former successor.
			for(; building != this; building = building1)
			{
				building1 = building.nextUnit;
				building.nextUnit = null;
				Game.sendMessage(building, -118, -1, building1);
			}
			flag = true;
			break;
		}
		return flag;
	}

	public Building(byte b, int j, int i, int k, int l, int i1, int j1, boolean flag, 
			int k1, int l1, int i2, int j2, int k2, int l2) {
		super(3);
		mode2 = (byte)l2;
		Game.setupBuildingArea(b, j, i, k, l, i1, j1, flag, k1, l1, i2, j2, k2, this);
	}

	/**
	 * Mode 0 also derives portraitIndex and level from the chosen game mode; the other modes only
	 * run setupBuildingType.
	 */
	public Building(byte b, int j) {
		super(3);
		mode2 = (byte)j;
		switch(j)
		{
		case 0:
			Game.setupBuildingType(b, this);
			cells = new Widget[13];
			Game g = Game.runtime.app.game;
			int npcInit;
			// Game modes 0 to 2 map to portraits 3 to 5 and modes 3 to 5 map to portraits 0 to 2;
			// any other mode gives 6, which layoutChildren treats as showing no cells.
			switch(g.chosenMode)
			{
				case 0:
					npcInit = 3;
					break;
				case 1:
					npcInit = 4;
					break;
				case 2:
					npcInit = 5;
					break;
				case 3:
					npcInit = 0;
					break;
				case 4:
					npcInit = 1;
					break;
				case 5:
					npcInit = 2;
					break;
				default:
					npcInit = 6;
					break;
			}
			portraitIndex = npcInit;

			// For example chosen mode 4 gives portrait 1 with level 1, and chosen mode 0 gives
			// portrait 3 with level 0.
			int startLevel;
			switch(g.chosenMode)
			{
				case 0:
				case 1:
				case 2:
					startLevel = 0;
					break;
				case 3:
				case 4:
					startLevel = 1;
					break;
				case 5:
					startLevel = 2;
					break;
				default:
					startLevel = 3;
					break;
			}
			level = startLevel;
			break;

		case 2:
		case 3:
		case 4:
			Game.setupBuildingType(b, this);
			break;

		case 5:
			Game.setupBuildingType(b, this);
			// Mode 5 starts its level at 4500, the amount advance counts down before issuing
			// command 32.
			level = 4500;
			break;

		default:
			Game.setupBuildingType(b, this);
			break;
		}
	}

	/**
	 * Builds the widget tree for the current mode2 from resources in uiBuilder; every branch ends
	 * in Game.baseLayout.
	 */
	public void layoutChildren() {
        switch(mode2)
		{
        case 0:
        {
        	Game.setFocus(0, false, (Widget) this.canvas);
        	for(int l8 = 0; l8 < 13; l8++)
        	{
        		Widget widget1 = (Widget) Game.childAt(1, cells[l8]);
        		int j6 = 2; 
        		// Layers 0 and 17 get no generated items; the second child of each cell only has
        		// its focus reset.
        		if(widget1.layer != 0 && widget1.layer != 17)
        		{
        			Layout layout = Game.findLayout(widget1.layer, this);
        			if(layout != null)
        			{
        				// Resource 33 supplies the text for every item whose id is -1, and each of
        				// those items gets its own copy of it.
        				ByteBuffer buf = (ByteBuffer)Game.getResource(33, uiBuilder);
        				
        				Widget widget5 = (Widget) Game.childAt(j6, widget1);
        				Widget widget7 = (Widget) Game.childAt(0, widget5);
        				Element label = (Element) Game.childAt(0, widget7);
        				Game.setVisible(false, (Actor) widget7);
        				Game.setEnabled(false, widget7);
        				Game.setVisible(false, (Actor) label);
        				LinkState linkSt = (LinkState) Game.getResource(4, Game.loadCanvas((byte)0, true, Game.runtime.app)); 
        				for(int k8 = 0; k8 < layout.itemCount; k8++)
        				{
        					Widget cell = new Widget(1);
        					Game.reparent(widget5, (Actor) cell);
        					// Items are 79 by 19 and laid side by side, so item 2 starts at x =
        					// 158.
        					Game.setPosition((short)(79 * k8), (short) 0, cell);
        					Game.setSize((short) 79, (short) 19, cell);
        					cell.layer = 8;
        					int imgSz = layout.itemIds[k8];
        					ByteBuffer imgData;
        					if(imgSz == -1)
        						imgData = new ByteBuffer(buf);
        					else
        						imgData = new ByteBuffer(imgSz);
        					new Element(cell, 
        							linkSt, imgData, (short) 0, (short)0, (short) 79, 
        							(short) 19, (byte)1, 0);
        					Game.setEnabled(true, cell);
        					widget1.children[k8] = cell;
        					// The item matching the row's stored focusIndex is highlighted while
        					// it is created.
        					if(widget1.focusIndex == k8)
        						Game.setHighlighted(true, (Widget) widget1.children[widget1.focusIndex]);
        				}

        				Game.layoutWidget(widget1);
        				Game.invalidate(widget1);
        			}
        		}
        		Game.setFocus(0, false, (Widget) widget1);
        	}
        	// Only the cells belonging to the current portrait stay visible
        	int visStart = 0;
        	int visEnd = 0;
        	// With portrait 1 and level 1 cells 3 to 5 are shown, otherwise cells 3 and 4;
        	// portrait 2 always shows cells 6 to 9.
        	switch(portraitIndex)
        	{
        	case 0:
        		visStart = 0; visEnd = (level == 1) ? 3 : 2; break;
        	case 1:
        		visStart = 3; visEnd = (level == 1) ? 6 : 5; break;
        	case 2:
        		visStart = 6; visEnd = 10; break;
        	case 3:
        		visStart = 10; visEnd = 11; break;
        	case 4:
        		visStart = 11; visEnd = 12; break;
        	case 5:
        		visStart = 12; visEnd = 13; break;
        	default:
        		visStart = 0; visEnd = 0; break;
        	}
        	// Canvas focus starts on the first visible cell.
        	Game.setFocus(visStart, false, (Widget) this.canvas);
        	for(int vi = 0; vi < 13; vi++)
        	{
        		Widget npc = cells[vi];
        		if(vi >= visStart && vi < visEnd)
        		{
        			Game.setVisible(true, (Actor) npc);
        			Game.setEnabled(true, npc);
        		} else
        		{
        			Game.setVisible(false, (Actor) npc);
        			Game.setEnabled(false, npc);
        		}
        	}
        	Widget canvasWidget = (Widget) this.canvas;
        	Game.layoutWidget(canvasWidget);
        	Game.invalidate(canvasWidget);
        	Game.notifyState(1, this);
        	Game.updateWidget((Widget) this.canvas);
        	Game.baseLayout(this);
        	break;
        }

        case 1:
        	Game.setFocus(0, false, (Widget) this.canvas);
        	// Only ownerId 20 edits its list, and only when the controller state is 0.
        	if(ownerId == 20)
        	{
        		Game.runtime.app.pending = 0;
        		if(Game.controllerState(Game.controller) == 0)
        		{
        			// Shift the entries after index 5 up by one and drop the last
        			Widget widget = (Widget) this.canvas;
        			// With count 8 the loop copies entries 6 and 7 into 5 and 6, hides entry 7 and
        			// sets count to 7; with count 6 or less nothing moves or hides, but count
        			// still drops by one.
        			int newCount = widget.count - 1;
        			Widget next = null;
        			for(int ci = 5; ci < newCount; ci++)
        			{
        				Widget widget3 = (Widget) widget.children[ci];
        				next = (Widget) widget.children[ci + 1];
        				Element lbl = (Element) Game.childAt(0, widget3);
        				Element lbl2 = (Element) Game.childAt(0, next);
        				Game.setSize(lbl2.width, lbl2.height, lbl);
        				short pos[] = Game.convertPoint(lbl2.originX, lbl2.originY);
        				Game.setPosition(pos[0], pos[1], lbl);
        				Game.setText(new ByteBuffer(lbl2.label), lbl);
        				widget3.mode = next.mode;
        			}
        			if(next != null)
        				Game.setVisible(false, (Actor) next);
        			widget.count = newCount;
        		}
        		Game.updateWidget((Widget) this.canvas);
        	}
        	Game.baseLayout(this);
        	break;

        case 2:
        {
        	// Each of canvas rows 1 to 4 holds a selector as its second child, where focus index 0
        	// stands for on; rows 1, 2 and 4 reflect the music, sound and vibration flags, and row
        	// 3 takes hintMode directly.
        	Game g = Game.runtime.app.game;
        	int musicIdx = g.musicEnabled ? 0 : 1;
        	Game.setFocus(musicIdx, false, (Widget) Game.childAt(1, (Widget) Game.childAt(1, (Widget) canvas)));
        	Game.applyMusic(Game.runtime.app.stageLoader);
        	int soundIdx = g.soundEnabled ? 0 : 1;
        	Game.setFocus(soundIdx, false, (Widget) Game.childAt(1, (Widget) Game.childAt(2, (Widget) canvas)));
        	Game.setFocus(g.hintMode, false, (Widget) Game.childAt(1, (Widget) Game.childAt(3, (Widget) canvas)));
        	int vibrationIdx = g.vibrationEnabled ? 0 : 1;
        	Game.setFocus(vibrationIdx, false, (Widget) Game.childAt(1, (Widget) Game.childAt(4, (Widget) canvas)));
        	int firstFocus = 0;
        	// When built, resources 9 and 10 are disabled and focus starts on entry 1 instead of
        	// 0.
        	if(built)
        	{
        		Game.setEnabled(false, (Widget) Game.getResource(9, uiBuilder));
        		firstFocus = 1;
        		Game.setEnabled(false, (Widget) Game.getResource(10, uiBuilder));
        	}
        	"1".equals(Game.settings[3]);
        	Widget widget1 = (Widget) Game.getResource(11, uiBuilder);
        	if(built)
        		Game.setEnabled(false, widget1);
        	// Resource 11 stays usable only when settings[3] is the text "1" and the screen is not
        	// built; otherwise it is disabled, and it is also hidden when settings[3] is not "1".
        	if(!"1".equals(Game.settings[3]))
        	{
        		Game.setEnabled(false, widget1);
        		Game.setVisible(false, (Actor) widget1);
        	}
        	Game.setFocus(firstFocus, false, (Widget) this.canvas);

        	Game.updateWidget((Widget) this.canvas);
        	Game.baseLayout(this);
        	break;
        }
        case 4:
        {
        	// A name wider than the label is cut and ends with "."
        	Element label = (Element) Game.getResource(5, uiBuilder);
        	if(Game.textLength(titleText.bytes) > 0)
        	{
        		ByteBuffer sb = new ByteBuffer();
        		Game.copyText(titleText, sb);
        		Game.normalizeText(sb);
        		if(Game.measureText(sb, label.textStyle) > label.width)
        		{
        			// If shortening leaves no text, a single space is shown instead of a dot.
        			Game.shortenText(sb);
        			if(sb.bytes[0] == 0)
        				Game.appendText(Game.toText(" ").bytes, sb);
        			else
        			{
        				Game.appendText(Game.toText(".").bytes, sb);
        				// Deletes the character just before the trailing dot until the text fits,
        				// keeping the dot at the end.
        				for(int sw = Game.measureText(sb, label.textStyle); sw > label.width; sw = Game.measureText(sb, label.textStyle))
        					Game.deleteText(Game.textLength(sb.bytes) - 2, 1, sb);
        			}
        		}	
        		Game.setText(sb, label);
        	} else
        		Game.setText(new ByteBuffer((ByteBuffer)Game.getResource(labelIndex, uiBuilder)), label);

        	Element label2 = (Element) Game.getResource(10, uiBuilder);
        	if(Game.textLength(bodyText.bytes) > 0)
        	{
        		ByteBuffer sb = new ByteBuffer(bodyText);
        		Game.normalizeText(sb);
        		Game.setText(sb, label2);
        	} else
        		Game.setText(new ByteBuffer((ByteBuffer)Game.getResource(bodyIndex, uiBuilder)), label2);
        	Game.setFocus(firstFocus, false, (Widget) this.canvas);
        	// Height follows the wrapped text at 19 per line, so 3 lines give 57.
        	Game.setSize(label2.width, (short)(label2.lineCount * 19), label2);
        	Game.updateWidget((Widget) Game.getResource(9, uiBuilder));
        	// The canvas is shown only when the screen is built.
        	Game.setVisible(built, this.canvas);
        	((Widget)Game.getResource(11, uiBuilder)).mode = (byte) tier;
        	((Widget)Game.getResource(12, uiBuilder)).mode = (byte) frame;

        	if(built)
        	{
        		Element portrLbl = (Element) Game.getResource(13, uiBuilder);
        		ByteBuffer portrBuf = (ByteBuffer)Game.getResource(portraitIndex, uiBuilder); 
        		LinkState textStyle = portrLbl.textStyle;
        		int width = Game.measureText(portrBuf, textStyle);
        		Game.setText(new ByteBuffer(portrBuf), portrLbl);
        		Element turnLbl = (Element) Game.getResource(14, uiBuilder);
        		ByteBuffer turnBuf = (ByteBuffer)Game.getResource(targetIndex, uiBuilder); 
        		int width2 = Game.measureText(turnBuf, textStyle);
        		Game.setText(new ByteBuffer(turnBuf), turnLbl);
        		int j7 = 0; 
        		if(width2 > width)
        			j7 = width2;
        		else
        			j7 = width;
        		// The wider of the two texts is centred in a 192-wide area; with width 100,
        		// resource 16 goes to x = 37 and resource 15 to x = 148, just outside either edge
        		// of the text.
        		int k7 = (192 - j7) / 2 - 7 - 2;
        		Actor widget3 = (Widget) Game.getResource(16, uiBuilder);
        		Game.setPosition((short) k7, widget3.originY, widget3);
        		widget3 = (Widget) Game.getResource(15, uiBuilder);
        		Game.setPosition((short) (k7 + j7 + 7 + 4), widget3.originY, widget3);
        	}
        	Game.baseLayout(this);
        	break;
        }
        
        case 5:
        {
        	int workIdx = Game.runtime.app.game.chosenMode;
        	int nameResId = -1;
        	// Chosen modes 0 to 5 select name resources 14 to 19; any other mode leaves -1.
        	switch(workIdx)
        	{
        	case 0: nameResId = 14; break;
        	case 1: nameResId = 15; break;
        	case 2: nameResId = 16; break;
        	case 3: nameResId = 17; break;
        	case 4: nameResId = 18; break;
        	case 5: nameResId = 19; break;
        	}

        	Element label = (Element) Game.getResource(11, uiBuilder);
        	Game.setText(new ByteBuffer((ByteBuffer)Game.getResource(nameResId, uiBuilder)), label);
        	// Place the bar right below the name
        	Element lbl1 = (Element) Game.getResource(11, uiBuilder);
        	Widget lbl2 = (Widget) Game.getResource(10, uiBuilder);
        	short progY = (short) (lbl1.originY + lbl1.height);
        	Game.setPosition(lbl2.originX, progY, lbl2);
        	// The work timer is activated here, and advance later reads its position to finish the
        	// screen.
        	workTimer = (ScrollGroup) Game.getResource(9, uiBuilder);
        	Game.activate((Updatable) workTimer);
        	Widget fillEl = (Widget) Game.getResource(12, uiBuilder);
        	// The old countdown is detached before a new 2000 one is attached to resource 12, so
        	// only one stays live.
        	if(buffer != null)
        	{
        		Game.attachCountdown(null, buffer);
        		buffer = null;
        	}
        	buffer = new Countdown(2000);
        	Game.attachCountdown(fillEl, buffer);
        	Game.baseLayout(this);
        	break;
        }

        default:
        	Game.baseLayout(this);
        	break;
		}
	}

	public Building(byte b, boolean flag, int j) {
		super(3);
		mode2 = (byte)j;
		Game.setupBuildingType(b, this);
		built = flag;
	}

	/**
	 * Only mode 7 reports itself inactive.
	 */
	public boolean isActive() {
		if(mode2 != 7) 
			return true; 
		return false;
	}

	/**
	 * Binds resources from uiBuilder to fields before layout; mode 0 fills cells and sets its two
	 * texts.
	 */
	public void setupState()
	{
		switch(mode2)
		{
		default:
			Game.baseSetup(this);
			break;

		case 0:
			Game.baseSetup(this);
			for(int i = 0; i < 13; i++)
			{ 
				// Cells come from resources 10 to 22, in order.
				Widget widget = (Widget)Game.getResource(10 + i, uiBuilder);
				cells[i] = widget;
			}

			int resId = 0;
			// Level 3 matches no case, so resource 0 is used.
			switch(level)
			{
			case 0:
				resId = 23;
				break;
			case 1:
				resId = 31;
				break;
			case 2:
				resId = 32;
				break;
			}
			Element label = (Element) Game.getResource(5, uiBuilder);
			Game.setText(new ByteBuffer((ByteBuffer)Game.getResource(resId, uiBuilder)), label);

			resId = 0;
			switch(portraitIndex)
			{
			case 0:
				resId = 24;
				break;
			case 1:
				resId = 25;
				break;
			case 2:
				resId = 26;
				break;
			case 3:
				resId = 27;
				break;
			case 4:
				resId = 28;
				break;
			case 5:
				resId = 29;
				break;
			}
			Element widget1 = (Element) Game.getResource(9, uiBuilder);
			Game.setText(new ByteBuffer((ByteBuffer)Game.getResource(resId, uiBuilder)), widget1);
			break;

		// Mode 7 hides the app's top widget while it is open; the default branch of release shows
		// it again.
		case 7:
			Game.baseSetup(this);
			GameApp gameApp = Game.runtime.app;
			if(gameApp.topWidget != null)
				Game.setVisible(false, (Actor) gameApp.topWidget);
			workTimer = (ScrollGroup) Game.getResource(1, uiBuilder);
			Game.setTune((byte)2, Game.runtime.app.stageLoader);
		}
	}

	/**
	 * Undoes what setup and layout attached for the current mode2 and then runs baseRelease,
	 * except in mode 0 when there is no owner.
	 */
	public void release()
	{
		switch(mode2)
		{
		case 1:
		case 2:
		case 3:
		case 4:
			Game.baseRelease(this);
			break;

		case 5:
			if(workTimer != null)
				Game.removeTimer(workTimer, Game.runtime.app.timerList);
			if(buffer != null)
			{
				Game.attachCountdown(null, buffer);
				buffer = null;
			}
			Game.baseRelease(this);
			break;

		case 0:
			if(owner == null)
				break;
			// A built screen sends state 0 and records that it spawned before its cells are torn
			// down.
			if(built)
			{
				Game.notifyState(0, this);
				spawned = true;
			}
			if(alarmTimer != null)
			{
				alarmTimer.advance(0, 1600);
			}
			Game.invalidate(Game.runtime.app);
			// Detaches the generated item widgets and their labels, taking the count from the
			// layout's item id array.
			for(int l = 0; l < 13; l++)
			{
				Widget widget1 = (Widget) Game.childAt(1, cells[l]);
				if(widget1.layer != 0)
				{
					int i1 = 0;
					Layout layout = Game.findLayout(widget1.layer, this);
					if(layout != null)
						i1 = layout.itemIds == null ? 0 : layout.itemIds.length;
					for(int l1 = 0; l1 < i1; l1++)
					{
						Widget widget = (Widget) Game.childAt(l1, widget1);
						Game.reparent((Widget)null, (Actor) (Element) Game.childAt(0, widget));
						Game.reparent((Widget)null, (Actor) widget);
					}
				}
			}

			Game.baseRelease(this);
			break;

		default:
			if(workTimer != null)
				Game.removeTimer(workTimer, Game.runtime.app.timerList);
			GameApp gameApp = Game.runtime.app;
			if(gameApp.topWidget != null)
				Game.setVisible(true, (Actor) gameApp.topWidget);
			Game.baseRelease(this);
			break;
		}
	}

	/**
	 * Mode 4 shows two values from the slotX and slotY resources; the other modes show resource 34
	 * only for ownerId 18 and only while nothing is pending.
	 */
	public void updateTimers()
	{
		if(mode2 != 4)
		{
			if(ownerId == 18)
			{
				boolean flag = false;
				if(Game.runtime.app.pending != 0)
					flag = true;
				if(!flag)
					Game.showValue(0, (ByteBuffer)Game.getResource(34, uiBuilder), 47, this);
			}
		} else
		{
			Game.showValue(0, (ByteBuffer)Game.getResource(slotX, uiBuilder), offsetY, this);
			Game.showValue(1, (ByteBuffer)Game.getResource(slotY, uiBuilder), level, this);
		}
	}

	public boolean tryMove(int i, boolean flag)
	{
		switch(mode2)
		{
		default:
			return Game.baseMove(i, flag, this);

		// A forward move skips the mode 7 screen once its timer reaches 7200, ahead of the
		// automatic finish at 13700; the move counts as handled even when it is too early.
		case 7:
			boolean flag1 = false;
			if(flag)
			{
				if(workTimer != null && workTimer.position >= 7200)
					handleCommand(3);
				flag1 = true;
			} else
			{
				flag1 = Game.baseMove(i, flag, this);
			}
			return flag1;

		case 5:
			boolean flag2 = false;
			// In mode 5 only forward moves with i from 7 to 16 issue command 70; anything else
			// goes to baseMove.
			if(flag)
				if(i >= 7 && i <= 16)
				{
					handleCommand(70);
					flag2 = true;
				}
			if(!flag2)
				flag2 = Game.baseMove(i, flag, this);
			return flag2;
		}
	}

	/**
	 * Returns whether the command was handled; modes 2 and 0 handle some commands themselves and
	 * pass the rest to baseCommand.
	 */
	public boolean handleCommand(int i)
	{
		if(mode2 == 2)
		{
			boolean flag = false;
			GameApp gameApp = Game.runtime.app;
			StageLoader stageLoader = Game.runtime.app.stageLoader;
			switch(i)
			{
			case 13:
				Widget widget = (Widget) Game.childAt(1, (Widget) canvas);
				widget = (Widget) Game.childAt(1, widget);
				int j = widget.focusIndex;
				// Focus index 0 on the selector means enabled, matching how layoutChildren set the
				// focus.
				gameApp.game.musicEnabled = j == 0;
				if(gameApp.game.musicEnabled)
					Game.setTune((byte)0, stageLoader);
				else
					Game.play(stageLoader.initial);
				flag = true;
				break;

			case 15:
				Widget widget3 = (Widget) Game.childAt(2, (Widget) canvas);
				widget3 = (Widget) Game.childAt(1, widget3);
				int i1 = widget3.focusIndex;
				gameApp.game.soundEnabled = i1 == 0;
				if(gameApp.game.soundEnabled)
				{
					Game.play(stageLoader.initial);
					Game.delay(750);
				} else
				{
					Game.play(Game.currentTrack());
				}
				flag = true;
				break;

			case 16:
				Widget widget2 = (Widget) Game.childAt(3, (Widget) canvas);
				widget2 = (Widget) Game.childAt(1, widget2);
				int k = widget2.focusIndex;
				Game g1 = gameApp.game;
				byte byte0 = (byte)k;
				// Switching the hint mode to 2 from any other value clears all six shown-hint
				// flags.
				if(byte0 == 2 && g1.hintMode != 2)
				{
					for(int j1 = 0; j1 < 6; j1++)
						g1.hintsShown[j1] = false;

				}
				g1.hintMode = byte0;
				flag = true;
				break;

			case 17:
				Widget widget1 = (Widget) Game.childAt(4, (Widget) canvas);
				widget1 = (Widget) Game.childAt(1, widget1);
				int l = widget1.focusIndex;
				boolean flag1 = l == 0;
				gameApp.game.vibrationEnabled = flag1;
				flag = true;
				break;
			}
			// Any change made here marks the app for refresh; unknown commands go to baseCommand
			// instead.
			if(flag)
				gameApp.needsRefresh = true;
			if(!flag)
			{
				flag = Game.baseCommand(i, this);
			}
			return flag;
		} else
		if(mode2 == 0)
		{
			boolean flag = true;
			switch(i)
			{
			// Command 32 reports true whatever baseCommand returns.
			case 32:
				Game.notifyState(0, this);
				Game.baseCommand(32, this);
				break;

			case 40:
				built = true;
				break;

			default:
				flag = Game.baseCommand(i, this);
				break;
			}
			return flag;
		} else
		{
			return Game.baseCommand(i, this);
		}
	}

	/**
	 * Loaded canvas whose numbered resources supply the widgets, texts and timers for the layouts.
	 */
	public Canvas2 uiBuilder;

	public Widget owner;

	public int slotX; 
	public int slotY;
	public int targetIndex;
	public int bodyIndex; 
	public int firstFocus; 
	public int portraitIndex;
	public int labelIndex;

	/**
	 * Chooses the canvas to load and indexes the app's counts; a value below -1 forces the -117
	 * cancel path.
	 */
	public byte ownerId;
	public int cycle;
	public boolean built;
	/**
	 * Next screen queued behind this one; events -115 and -117 forward to it, and -116 clears the
	 * links.
	 */
	public Building nextUnit;
	public boolean hasOwner;

	public ScrollGroup workTimer;

	/**
	 * In mode 0 a level from 0 to 3 picked from the game mode; in mode 5 the remaining countdown.
	 */
	public int level;
	public int tier;
	public int frame;

	public ByteBuffer bodyText;
	public ByteBuffer titleText;

	public Actor canvas;
	/**
	 * The 13 mode 0 cells, filled in setupState and shown by portrait in layoutChildren.
	 */
	public Widget cells[];

	public ScrollGroup stepTimer;
	public ScrollGroup alarmTimer;
	public boolean spawned;
	public ScrollGroup moveTimer;

	/**
	 * Countdown attached to the mode 5 fill widget, replaced on each layout and detached in
	 * release.
	 */
	public Countdown buffer;
	public int progress;
	public ScrollGroup dwellTimer;

	/**
	 * Selects the behaviour of every overridden method.
	 */
	public byte mode2; 
	public byte state;
	public int offsetY;
	public Widget panels[];
	public Element elements[];

	// the game screen: leaving, its text reveals, the time they take
	public boolean closing;
	public java.util.Vector transitions = new java.util.Vector();
	public int transitionTime;

}
