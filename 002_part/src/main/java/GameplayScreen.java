/**
 * Runs a falling-block game screen: setupState builds the board views, labels, particle stage and
 * effect timers from uiBuilder resources, advance drives them every frame, and release takes them
 * down and restores the app group and element that setupState hid. advance does its game work only
 * while state is 3 to 5. It first ends finished effects by checking timer positions. It then steps
 * a phase machine that decides whether the model in level2 is ticked this frame. On a ticking
 * frame it reads the per-player flags the model raised, updates the views to match, and clears
 * every flag. Input goes through tryMove to handleKey or handleAction only in phase 3; in other
 * phases input is cancelled and passed to super. advance reads boards and timers that setupState
 * assigns, so setupState has to run first.
 */
public final class GameplayScreen
extends Building
{
	/**
	 * Assigned in setupState only in mode 4; advance checks it for null before reading its
	 * position.
	 */
	public ScrollGroup battleTimer;

	/**
	 * Two preview panels of four boards each, allocated by the constructor. setupState fills only
	 * the first previewCount rows, and release clears the same count.
	 */
	public Board[][] previewBoards;

	/**
	 * Shows owner.heldPiece. previewPanels[1] is visible only while this board has a piece, except
	 * in mode 4, where setupState always shows that panel.
	 */
	public Board holdBoard;

	public boolean finished;

	public Board[] comboBoards;

	public ScrollGroup readyTimer;

	public boolean tickPending;

	public Element scoreLabel;

	/**
	 * Clock milestone in ms of owner.elapsed. It starts at -1000, so the first clock update
	 * happens as soon as elapsed is above 0.
	 */
	public int lastMilestone;

	public boolean[] playerFlags;

	public Element titleElement;

	public boolean timed;

	public Widget[] previewPanels;

	public ScrollGroup bonusTimer;

	public Element hintElement;

	public ScrollGroup pauseTimer;

	/**
	 * Chooses the effect that follows the result timer: 0 starts effect 4, and any other value
	 * starts effect 5.
	 */
	public byte resultType;

	public ScrollGroup idleTimer;

	public Board opponentBoard;

	public Widget background;

	public Board lockBoard;

	public ScrollGroup challengeTimer;

	public Element resultElement;

	/**
	 * Value 5 means the badge timer runs down and stops effect 22 at position 0. Any other value
	 * means it runs up and, at 980, is locked, taken off the timer list, and stops effect 23.
	 */
	public int badgeState;

	public ScrollGroup ambientTimer;

	/**
	 * Effect code whose timer advance is waiting on (2, 12, 13, 32 or 33). 0 means no transition
	 * is waiting.
	 */
	public byte transition;

	public Element menuElement;

	public ScrollGroup scrollTimer;

	/**
	 * Line count at which the level label next changes, used in modes 0 and 2; setupState moves it
	 * past owner.lines in steps of 10.
	 */
	public int nextLevel;

	public ScrollGroup badgeTimer;

	public ScrollGroup[] panelTimers;

	/**
	 * One board per player. In mode 4 both entries point to the same board, so release disposes
	 * entry 1 only in mode 3.
	 */
	public Board[] playerBoards = new Board[2];

	public Stage particles;

	public Actor overlay;

	public ScrollGroup startTimer;

	/**
	 * Score target for mode 0: 500, then 1000, then the next multiple of 5000 above the score.
	 */
	public int nextScoreTarget;

	/**
	 * Eight text buffers loaded from resources 11 to 18. Entry 0 is the end-of-game text; phase 4
	 * uses entry 1 + stage.
	 */
	public ByteBuffer[] messages;

	public Element targetLabel;

	public ScrollGroup rewardTimer;

	/**
	 * Remaining time in ms at which the next warning is due in the timed modes 1 and 3. setupState
	 * sets it from the time left.
	 */
	public int nextTimeWarning;

	public Board clearBoard;

	public ScrollGroup[] flashTimers;

	public Board[] decorBoards;

	public Element opponentLabel;

	public Animation clearAnimation;

	public Game level2;

	public ScrollGroup extraTimer;

	public ScrollGroup opponentSlideTimer;

	public Board currentBoard;

	public ScrollGroup resultTimer;

	public Board ghostBoard;

	public ScrollGroup duelTimer;

	public boolean leftSide;

	public boolean resumed;

	/**
	 * Countdown in ms. The phase switch in advance runs only once this is at or below 0, so
	 * setting it to 1000 or 3000 holds the current phase for that long.
	 */
	public int delay;

	public ScrollGroup slideTimer;

	public Element opponentScoreLabel;

	/**
	 * Container for lockBoard, clipped to lockBoard's bounds whenever a piece locks without
	 * filling a row.
	 */
	public Board lockHolder;

	/**
	 * When set as the pause timer reaches 401, the timer restarts from 0 instead of ending effect
	 * 24, so the pause effect plays one more cycle.
	 */
	public boolean pauseRequested;

	public Element levelLabel;

	public ScrollGroup[] comboTimers;

	public ScrollGroup versusIntroTimer;

	public Element playerTwoElement;

	/**
	 * Screen phase. Only phase 3 ticks the model and accepts game input. 0 waits for the intro, 1
	 * waits for the transition to clear, 4 shows the stage dialog, 5 starts the challenge reset, 6
	 * closes the screen, and 7 waits for command 2.
	 */
	public byte phase;

	public ScrollGroup[] sideTimers;

	public int opponentScore;

	public boolean rewardPending;

	public ScrollGroup clearTimer;

	public ScrollGroup challengeResetTimer;

	public Widget menuPanel;

	/**
	 * Ms until the held move next repeats. handleAction sets it to 300 on a move press; advance
	 * then adds 30 after each repeat.
	 */
	public int repeatDelay;

	/**
	 * Code of the running combo effect. Codes 6 and 8 use comboTimers[0], codes 7 and 9 use
	 * comboTimers[1], and 0 means none.
	 */
	public byte comboState;

	public boolean wasResumed;

	public Board[] backgroundBoards;

	public Element opponentNameLabel;

	/**
	 * Action code of the move key being held for auto-repeat, or 0. handleKey clears it when the
	 * same code arrives as a key release.
	 */
	public int heldKey;

	/**
	 * When true, the slide effects end at the middle position 825 rather than at an edge.
	 */
	public boolean slideToCenter;

	public Board rewardBoard;

	public ScrollGroup resultDelayTimer;

	public Element milestoneLabel;

	/**
	 * While app.ready is 0, layout is skipped and command 24 is dispatched instead. handleCommand
	 * turns that into 39 if the screen is in phase 6.
	 */
	public final void layoutChildren()
	{
		if (Game.runtime.app.ready != 0)
		{
			super.layoutChildren();
			return;
		}
		this.handleCommand(24);
	}

	/**
	 * Each frame runs four steps in order: end finished effects, run the phase switch once delay
	 * has run out, tick the model and process its flags, then handle key repeat, ghost layout and
	 * the clock before super.advance.
	 */
	public final void advance(int time, int delta)
	{
		// Outside states 3 to 5 only super.advance runs; no timer, phase or model work happens.
		if (this.state >= 3 && this.state < 6)
		{
			// Each case waits for its own timer to reach its end position, then stops the effect
			// and clears transition so the phase switch can go on.
			switch (this.transition)
			{
				case 2:
					if (!Game.isStopped(this.startTimer)
						&& this.startTimer.position >= 640)
					{
						Game.stopEffect((byte) 2, this);
						// In mode 5 the end of the intro goes straight to the stage dialog of
						// phase 4 instead of waiting in phase 0.
						this.transition = 0;
						if (this.level2.mode == 5)
						{
							this.phase = 4;
						}
					}
					break;
				case 12:
				case 13:
					// Sliding to the centre ends at 825. Sliding away ends at 0 for effect 13,
					// which runs down, and at 1650 for effect 12, which runs up. These are the
					// same three positions setupState seeks the slide timers to.
					if (!Game.isStopped(this.slideTimer)
						&& (this.slideToCenter && this.slideTimer.position >= 825
						|| !this.slideToCenter
						&& (this.transition == 13 ? this.slideTimer.position <= 0
							: this.slideTimer.position >= 1650)))
					{
						Game.stopEffect(this.transition, this);
						// Effect 12 refreshes the previews of side 1 and effect 13 those of side
						// 0. Effect 3 starts only if that refresh reports true.
						if (Game.updateNextPieces((byte) (this.transition == 12 ? 1
							: 0), this))
						{
							Game.startEffect((byte) 3, this);
						}
						this.transition = 0;
					}
					break;
				case 32:
					if (!Game.isStopped(this.challengeTimer)
						&& this.challengeTimer.position >= 640)
					{
						Game.stopEffect((byte) 32, this);
						this.transition = 0;
					}
					break;
				case 33:
					// Effect 33 runs in two legs. Running down to -300, it restores savedField and
					// resets the board and labels. It then restarts at speed 65536 from 0, and
					// once it passes 640 at that speed the effect ends and phase 4 begins.
					if (!Game.isStopped(this.challengeResetTimer))
					{
						if (Game.getSpeed(this.challengeResetTimer) == 65536
							&& this.challengeResetTimer.position > 640)
						{
							Game.stopEffect((byte) 33, this);
							this.phase = 4;
							break;
						}
						if (this.challengeResetTimer.position <= -300)
						{
							Game.stopEffect((byte) 1, this);
							Game.restoreState(this.level2.savedField,
								this.level2.players[0].owner);
							Game.refreshStats((byte) 0, this);
							this.playerBoards[0].rowOffset = 0;
							Game.redrawBoard(this.playerBoards[0]);
							Game.refreshLabels(this);
							Game.refreshChallenge(this);
							Game.refreshTime(this);
							Game.setSpeed(65536,
								this.challengeResetTimer);
							// The same three steps (unlock, set the position, advance(0, 0)) are
							// used to restart a timer throughout this class.
							ScrollGroup resetTimer = this.challengeResetTimer;
							resetTimer.locked = false;
							resetTimer.position = 0;
							resetTimer.advance(0, 0);
						}
					}
					break;
				default:
					break;
			}
			// The effect watchers below run only after the phase has left 0.
			if (this.phase != 0)
			{
				if (this.resultTimer != null
					&& !Game.isStopped(this.resultTimer)
					&& this.resultTimer.position >= 125)
				{
					Game.stopEffect((byte) 3, this);
					Game.startEffect((byte) (this.resultType == 0 ? 4 : 5),
						this);
				}
				// At 401 the pause timer either starts another cycle, if a pause was requested, or
				// ends effect 24.
				if (!Game.isStopped(this.pauseTimer)
					&& this.pauseTimer.position >= 401)
				{
					if (this.pauseRequested)
					{
						this.pauseRequested = false;
						this.pauseTimer.position = 0;
						Game.refreshTime(this);
					}
					else
					{
						Game.stopEffect((byte) 24, this);
					}
				}
				// Combo effects 6 and 8 end on comboTimers[0] at 200, and 7 and 9 on
				// comboTimers[1] at 200. setupState puts a restored combo's timer straight at 200.
				if (this.comboState != 6
					&& this.comboState != 8)
				{
					if ((this.comboState == 7
						|| this.comboState == 9)
						&& !Game.isStopped(this.comboTimers[1])
						&& this.comboTimers[1].position >= 200)
					{
						Game.stopEffect(this.comboState, this);
					}
				}
				else if (!Game.isStopped(this.comboTimers[0])
					&& this.comboTimers[0].position >= 200)
				{
					Game.stopEffect(this.comboState, this);
				}
				if (!Game.isStopped(this.sideTimers[0])
					&& this.sideTimers[0].position >= 400)
				{
					Game.stopEffect((byte) 10, this);
				}
				if (!Game.isStopped(this.sideTimers[1])
					&& this.sideTimers[1].position >= 400)
				{
					Game.stopEffect((byte) 11, this);
				}
				if (!Game.isStopped(this.ambientTimer))
				{
					// Loop the ambient timer back into its repeating section
					if (this.ambientTimer.position >= 2601)
					{
						// A negative position means the ambient timer has run backwards past its
						// start, which ends effect 17.
						this.ambientTimer.position = 502;
					}
					else if (this.ambientTimer.position < 0)
					{
						Game.stopEffect((byte) 17, this);
					}
				}
				if (this.badgeTimer != null && !Game.isStopped(this.badgeTimer))
				{
					if (this.badgeState == 5
						&& this.badgeTimer.position <= 0)
					{
						Game.stopEffect((byte) 22, this);
					}
					else if (this.badgeState != 5
						&& this.badgeTimer.position >= 980)
					{
						this.badgeTimer.locked = true;
						Game.removeTimer(this.badgeTimer,
							Game.runtime.app.timerList);
						Game.stopEffect((byte) 23, this);
					}
				}
				// Each of the three flash timers is rewound to 0 and taken off the timer list once
				// it passes 400, with no effect code involved.
				for (int index = 0; index < 3; ++index)
				{
					if (!Game.isStopped(this.flashTimers[index])
						&& this.flashTimers[index].position >= 401)
					{
						Game.seek(this.flashTimers[index], 0);
						Game.removeTimer(this.flashTimers[index],
							Game.runtime.app.timerList);
					}
				}
				if (!Game.isStopped(this.clearTimer)
					&& this.clearTimer.position >= 100)
				{
					Game.stopEffect((byte) 31, this);
				}
				if (this.battleTimer != null
					&& !Game.isStopped(this.battleTimer)
					&& this.battleTimer.position >= 400)
				{
					Game.stopEffect((byte) 14, this);
				}
				if (!Game.isStopped(this.rewardTimer)
					&& this.rewardTimer.position >= 500)
				{
					Game.stopEffect((byte) 35, this);
					// rewardPending lets the reward be shown only after the reward timer has
					// finished, and at most once per request.
					if (this.rewardPending)
					{
						Game.setRewardVisible(true, this);
						this.rewardPending = false;
					}
				}
				if (!Game.isStopped(this.idleTimer)
					&& this.idleTimer.position >= 3000)
				{
					Game.stopEffect((byte) 1, this);
				}
			}
			// The countdown stops once delay is negative, so it overshoots by at most one frame's
			// delta. For example, 1000 with 16 ms frames reaches the switch on the 63rd frame.
			if (this.delay >= 0)
			{this.delay -= delta; }
			// True only when the phase switch ends with result 0. It gates the model tick, the
			// flag handling, key repeat and the clock.
			boolean b = false;
			if (this.delay <= 0)
			{
				// 0: keep waiting, 1: not running yet, 2: leave the screen
				int result = 1;
				switch (this.phase)
				{
					// A fresh game stays in phase 0 and starts effect 2 here. A resumed one goes
					// to phase 3 at once, or to phase 4 in mode 5 when startState is 2.
					case 0:
						if (!this.resumed)
						{
							Game.startEffect((byte) 2, this);
							break;
						}
						if (this.level2.mode == 5
							&& this.level2.startState == 2)
						{
							this.phase = 4;
							break;
						}
						this.phase = 3;
						result = 0;
						break;
					case 1:
						// Phase 1 moves to play as soon as no transition is waiting.
						if (this.transition == 0)
						{
							this.phase = 3;
							result = 0;
						}
						break;
					case 3:
						result = 0;
						break;
					// Builds the stage message by joining messages[1 + stage], string 13 and
					// resource 103 into one buffer. It then starts the player's board if the game
					// is playable and parks in phase 7, which the switch ignores until
					// handleCommand gets command 2.
					case 4:
					{
						Game.setPiece(null, false, this.holdBoard);
						Game.setVisible(false, (Actor) this.previewBoards[0][0].container);
						Game.setVisible(false, (Actor) this.previewPanels[0]);
						Game.showDialog(0,
							(ByteBuffer) Game.getResource(102, this.uiBuilder),
							2, this);
						ByteBuffer cmd = new ByteBuffer();
						ByteBuffer field = new ByteBuffer(Game.getString((byte) 13));
						ByteBuffer value = (ByteBuffer) Game.getResource(103, this.uiBuilder);
						Game.appendText(this.messages[1 + this.level2.stage].bytes,
							cmd);
						Game.appendText(field.bytes, cmd);
						Game.appendText(value.bytes, cmd);
						Game.setText(cmd, this.resultElement);
						Game.setVisible(true, (Actor) this.resultElement);
						this.delay = 0;
						if (Game.isPlayable(this.level2))
						{
							Game.setRunning(true,
								this.level2.players[0].owner);
							Game.redrawBoard(this.playerBoards[0]);
							Game.activateBoard(this.playerBoards[0]);
							Game.refreshBoard(this.playerBoards[0]);
						}
						this.phase = 7;
						break;
					}
					// Reached from the flags[17] handling in mode 5 with a 1000 ms delay; effect
					// 33 then carries the screen on to phase 4.
					case 5:
						Game.startEffect((byte) 33, this);
						Game.startEffect((byte) 34, this);
						break;
					case 6:
					{
						// Returning 2 makes advance leave at once, without ticking the model or
						// calling super.advance.
						this.closing = true;
						result = 2;
						this.handleCommand(39);
						break;
					}
					default:
						break;
				}
				if (result == 2)
				{
					return;
				}
				b = result == 0;
			}
			if (b)
			{
				Game g = this.level2;
				// A nonzero stepInterval selects the paced tick; otherwise the model is ticked by
				// the raw frame delta.
				if (g.stepInterval != 0)
				{Game.tickPaced(delta, g); }
				else
				{Game.tick(delta, g); }
			}
			// Mode 4 updates only the side whose turn it is (stage); mode 3 also updates player 1.
			// These updates run every frame, ticking or not.
			byte side = 0;
			if (this.level2.mode == 4)
			{
				side = (byte) this.level2.stage;
			}
			Game.updatePlayer(side, delta, b, this);
			if (this.level2.mode == 3)
			{Game.updatePlayer((byte) 1, delta, b, this); }
			// The model raises flags on each player's Unit. Player 0's flags drive the main board
			// here, then the loop below handles every player and clears their flags, so each flag
			// is acted on once.
			if (b)
			{
				Unit u = this.level2.players[0];
				Game owner = u.owner;
				// The grid changed. In mode 4 the previews of both sides are refreshed, because
				// the two players share one board.
				if (u.flags[0])
				{
					if (Game.isPlayable(this.level2))
					{Game.redrawBoard(this.playerBoards[0]); }
					if (this.level2.mode == 4)
					{
						Game.updateNextPieces((byte) 0, this);
						Game.updateNextPieces((byte) 1, this);
					}
				}
				// A new falling piece. The ghost is set up but hidden; it is shown further down
				// once the player status is 2 or 4 and the board is not busy.
				if (u.flags[1])
				{
					Game.setPiece(owner.currentPiece,
						false, this.currentBoard);
					Game.layoutBoard(this.currentBoard);
					if (this.level2.ghostEnabled)
					{
						Game.setPiece(Game.ghostPiece(u),
							true, this.ghostBoard);
						Game.setVisible(false, (Actor) this.ghostBoard);
					}
					if (this.level2.mode == 5)
					{Game.refreshChallenge(this); }
				}
				if (u.flags[12] && Game.showsScore(this.level2))
				{
					Game.refreshLabels(this);
				}
				// Raised by handleAction after a hard drop, so the current and ghost boards
				// repaint at once.
				if (u.flags[14])
				{
					Game.invalidate(this.currentBoard);
					Game.invalidate(this.ghostBoard);
				}
				// The piece was dropped. Its bottom edge is measured before and after a fresh
				// layout, and the difference in pixels is the drop distance. The piece then moves
				// to clearBoard for the lock animation.
				if (u.flags[13])
				{
					Piece piece = owner.currentPiece;
					Game.setPiece(null,
						false, this.ghostBoard);
					Actor before = this.currentBoard;
					short bottom = (short) (before.height
						+ before.originY - 1);
					Game.layoutBoard(this.currentBoard);
					Actor after = this.currentBoard;
					// How far the piece was dropped, in pixels
					int depth = (short) (after.height
						+ after.originY - 1) - bottom;
					Game.setPiece(null,
						false, this.currentBoard);
					Game.setPiece(piece,
						false, this.clearBoard);
					Game.layoutBoard(this.clearBoard);
					// Only drops of more than 22 pixels get the landing effect, tiles and dust.
					if (depth > 22)
					{
						Game.startEffect((byte) 31, this);
						Board board = this.playerBoards[0];
						board.page = 3;
						Game.showLockedPiece(true, piece, board);
						board.piece = piece;
						ScrollGroup tooltip = board.tooltip;
						tooltip.locked = false;
						tooltip.position = 0;
						tooltip.advance(0, 0);
						for (int cell = 0; cell < 4; cell++)
						{
							// Grid rows 0 to 19 sit above the visible area, so 20 is subtracted.
							// Cells whose flags include bit 8, or that are still above the field,
							// are left out.
							int row = piece.row
								+ Game.cellRow(cell, piece) - 20;
							if ((Game.cellFlags(cell, piece.rotation, piece)
								& 8) == 0
								&& row >= 0)
							{
								int column = piece.column
									+ Game.cellColumn(cell, piece);
								Actor entry = board.subBoards[row].entries[column];
								// Each tile is placed 66 pixels above its grid cell, using the
								// cell entry's offset within its row board.
								Game.setPosition((short) (entry.originX
									+ board.subBoards[row].originX),
									(short) (entry.originY
										+ board.subBoards[row].originY - 66),
									board.tiles[cell]);
								Element tile = board.tiles[cell];
								Game.setFrame(board.sprites[Game.pieceType(piece)],
									tile);
								Game.setVisible(true, (Actor) board.tiles[cell]);
								Game.setVisible(true, board.icons[cell]);
								Game.setVisible(false, board.icons[cell]);
							}
							else
							{
								Game.setVisible(false, (Actor) board.tiles[cell]);
							}
						}
						// The caption starts further along for shorter drops: 23 to 88 px starts
						// at 150, 89 to 154 px at 62, and anything longer at 0. For example, a 100
						// px drop starts the caption at 62.
						int captionStart = 0;
						if (depth <= 22)
						{
							captionStart = 250;
						}
						else if (depth <= 88)
						{
							captionStart = 150;
						}
						else if (depth <= 154)
						{
							captionStart = 62;
						}
						ScrollGroup caption = board.caption;
						caption.locked = false;
						caption.position = captionStart;
						caption.advance(0, 0);
						board.animator.enabled = true;
						Engine.finishDust(this.particles);
						// Dust is raised only under cells that rest on the floor (row 39) or on an
						// occupied cell. Each such cell emits five particles from its bottom edge.
						for (int cell = 0; cell < 4; cell++)
						{
							int column = piece.column
								+ Game.cellColumn(cell, piece);
							int row = piece.row
								+ Game.cellRow(cell, piece);
							if (row + 1 >= 40
								|| Game.isOccupied(column,
									row + 1, owner.grid))
							{
								Stage m = this.particles;
								m.elapsed = 0;
								short x = (short) (m.boardX
									+ column * m.cellSize);
								short y = (short) ((row + 1 - 20)
									* m.cellSize + m.boardY);
								for (int n = 0; n < 5; n++)
								{
									// dy is an upward speed of 0 to 11 and spread is a sideways
									// speed of 0 to 38, both shifted into 16.16 fixed point.
									// Even-numbered particles go left and odd-numbered ones go
									// right.
									int dy = -Game.random((short) 0,
										(short) 11) << 16;
									int spread = Game.random((short) 0,
										(short) 38) << 16;
									int dx = spread;
									if ((n & 1) == 0)
									{
										dx = -spread;
									}
									// Horizontal speed grows with the drop distance
									Game.launch((short) (x
										+ (m.threshold * n >> 16)), y,
										(int) ((long) (int) (((long) (depth << 16) << 16)
											/ 7208960) * dx >> 16),
										dy,
										m.dust[m.dustCount]);
									Game.setVisible(true,
										(Actor) m.dust[m.dustCount]);
									m.dustCount++;
								}
								Game.activate((Updatable) m);
							}
						}
					}
				}
				// The piece locked, so all three moving-piece boards are emptied.
				if (u.flags[3])
				{
					Game.setPiece(null,
						false, this.currentBoard);
					Game.setPiece(null,
						false, this.ghostBoard);
					Game.setPiece(null,
						false, this.clearBoard);
					Grid grid = u.owner.grid;
					boolean fullRow = false;
					// A row mask of 1023 has all ten low bits set, which matches the ten columns
					// used below. If any row is that full, the lock animation is skipped.
					for (int row = grid.top; row < 40; row++)
					{
						if (grid.rows[row].mask == 1023)
						{
							fullRow = true;
							break;
						}
					}
					if (!fullRow)
					{
						// The lock animation shows the piece on lockBoard, clips the holder to the
						// piece's bounds, and restarts the score bar from 0.
						Board b2 = this.lockBoard;
						Piece p = owner.currentPiece;
						Board b3 = this.lockHolder;
						Game.setPiece(p,
							false, b2);
						Game.layoutBoard(b2);
						short[] extent =
							Game.bounds((Actor) b2);
						Game.setClip(extent[0],
							extent[1],
							extent[2],
							extent[3],
							b3);
						Game.setPosition((short) 0,
							(short) 0, b2);
						Game.resetBoard(b3);
						Game.activate((Updatable) b2.scoreBar);
						b2.scoreBar.position =
							0;
						b2.scoreBar.advance(0,
							0);
						Game.setVisible(true, (Actor) b2);
					}
					// Cleared lines raise 10 debris particles each. No debris is raised while the
					// screen is paused.
					if (owner.clearedLines > 0
						&& !Game.isPaused(this))
					{
						Stage stage = this.particles;
						int lineCount = owner.clearedLines;
						// Live debris is finished before the count is replaced, so particles from
						// a previous clear are not left running.
						if (stage.debrisCount != 0)
						{Engine.finishDebris(stage); }
						stage.debrisCount =
							lineCount * 10;
						stage.age = 0;
						// The rows come from the grid of the app's game, not from level2.
						Grid t =
							Game.runtime.app.game.players[0].owner.grid;
						int base = t.clearedRows;
						int particle = 0;
						int row = t.top;
						for (int line = 0; line < lineCount; line++)
						{
							// Moves row down to the next row that isRowCleared reports for this
							// clear. row then steps past it so the next line continues from below
							// it.
							for (; !Game.isRowCleared(base, row); row++)
							{
							}
							for (int n = 0; n < 10; n++)
							{
								int dy =
									-Game.random((short) 44,
										(short) 132) << 16;
								int speed =
									Game.random((short) 11,
										(short) 33) << 16;
								int dx = speed;
								if ((particle & 1) != 0)
								{
									dx = -speed;
								}
								// Particles are spread across the row by speedLimit in 16.16. The
								// column under each one, capped at 9, picks the debris frame from
								// that cell's contents.
								int offset = stage.speedLimit * n >> 16;
								Game.launch((short) (stage.boardX + offset),
									(short) (stage.boardY
										+ (row - 20) * stage.cellSize),
									dx, dy,
									stage.debris[particle]);
								int column = offset / stage.cellSize;
								if (column >= 10)
								{column = 9; }
								Game.setFrame(stage.frames[t.rows[row].cells[column]],
									stage.debris[particle]);
								particle++;
							}
							row++;
						}
						stage.cooldown = 600;
						Game.activate((Updatable) stage);
					}
				}
				if (u.flags[15])
				{
					Game.showEvent(owner.pendingEvent, this);
					if (this.tickPending)
					{this.tickPending =
						false; }
				}
				// The game finished: the result screen code 7 is shown and both players' stats are
				// refreshed.
				if (u.flags[10])
				{
					this.finished = true;
					Game.showResult(7, this);
					Game.refreshStats((byte) 0, this);
					Game.refreshStats((byte) 1, this);
				}
				// The hold piece changed. The hold panel follows whether holdBoard now has a
				// piece.
				if (u.flags[4])
				{
					Game.setPiece(owner.heldPiece,
						false, this.holdBoard);
					if (this.holdBoard.piece != null)
					{Game.startEffect((byte) 5,
						this); }
					Game.setVisible(this.holdBoard.piece != null,
						(Actor) this.previewPanels[1]);
				}
				// The board is frozen only if the screen is already paused; effect 24 then runs on
				// the pause timer.
				if (u.flags[11])
				{
					if (Game.isPaused(this))
					{this.playerBoards[0].frozen = true; }
					Game.startEffect((byte) 24, this);
				}
				for (int l = 0; l < Game.playerCount(this.level2); l++)
				{
					Unit u2 =
						this.level2.players[(byte) l];
					Game owner2 =
						u2.owner;
					if (u2.flags[2])
					{
						Game.setPiece(owner2.opponentPiece,
							true,
							this.opponentBoard);
					}
					// In mode 4 a new piece ends the current side's turn and starts the slide
					// toward the other side. The slide is skipped only when the side is done and
					// the game was resumed. In other modes only player 0 refreshes previews.
					if (u2.flags[1])
					{
						if (this.level2.mode == 4)
						{
							Game.setSideActive((byte) l, false,
								this);
							if (!Game.isSideDone((byte) l,
								this)
								|| !this.wasResumed)
							{
								Game.startEffect(this.level2.stage == 0
										? (byte) 13
										: (byte) 12,
									this);
							}
						}
						else if (l == 0
							&& Game.updateNextPieces((byte) l, this))
						{
							Game.startEffect(
								(byte) 3,
								this);
						}
					}
					if (this.level2.mode == 4
						&& u2.flags[3])
					{
						Game.setPiece(null,
							false,
							this.opponentBoard);
					}
					// The run ended. In mode 5 with stages left the screen waits 1000 ms in phase
					// 5 for the challenge reset. Otherwise it shows messages[0] and closes through
					// phase 6 after 3000 ms.
					if (u2.flags[17])
					{
						finish:
						{
							if (this.level2.mode == 5)
							{
								Game game = this.level2;
								if (game.stage < game.stageCount)
								{
									this.delay = 1000;
									if (u2.owner.outcome != 5)
									{
										Game.setTune((byte) 0,
											Game.runtime.app.stageLoader);
										Game.vibrate(750);
									}
									this.phase = 5;
									break finish;
								}
							}
							// In mode 3 the outcome of player 1 is reported when player 0's stage
							// is 2; in every other case player 0's outcome is used.
							int playerIndex =
								this.level2.mode == 3
									&& this.level2.players[0].owner.stage == 2
									? 1
									: 0;
							int type =
								this.level2.players[playerIndex].owner.outcome;
							this.phase = 6;
							Element result = this.resultElement;
							Game.setText(new ByteBuffer(
									this.messages[0]),
								result);
							// Outcomes 1 to 3 get effect 1 and tune 0. Vibration happens only when
							// the reported player is player 0.
							if (type == 1 || type == 2
								|| type == 3)
							{
								Game.startEffect((byte) 1,
									this);
								Game.setTune((byte) 0,
									Game.runtime.app.stageLoader);
								if (playerIndex == 0)
								{
									Game.vibrate(750);
								}
							}
							this.delay =
								3000;
							Game.setVisible(true, (Actor) this.resultElement);
							Game.stopEffect((byte) 15,
								this);
						}
						// Runs whether the block ended early or not. In mode 4 the boards then
						// slide back to the centre.
						Game.setVisible(false,
							(Actor) this.ghostBoard);
						Game.setVisible(false,
							(Actor) this.opponentBoard);
						if (this.level2.mode == 4)
						{
							this.slideToCenter = true;
							Game.startEffect(
								this.level2.stage == 0
									? (byte) 12
									: (byte) 13,
								this);
						}
					}
					// Flags 5 and 7 switch the combo on, with effects 6/7 or 8/9 for player 0/1.
					// Any combo effect already running is stopped first so comboState names a
					// single effect.
					if (u2.flags[5])
					{
						Game.setComboActive(true,
							this);
						if (this.comboState != 0)
						{
							Game.stopEffect(this.comboState,
								this);
						}
						Game.startEffect((byte) (l == 0 ? 6
								: 7),
							this);
					}
					// The combo ended: the side effect 10 or 11 runs on sideTimers until 400, and
					// the lock board is emptied.
					if (u2.flags[6])
					{
						Game.setComboActive(false,
							this);
						Game.startEffect((byte) (l == 0 ? 10
								: 11),
							this);
						Game.setPiece(null,
							false, this.lockBoard);
					}
					if (u2.flags[7])
					{
						Game.setComboActive(true,
							this);
						if (this.comboState != 0)
						{
							Game.stopEffect(this.comboState,
								this);
						}
						Game.startEffect((byte) (l == 0 ? 8
								: 9),
							this);
					}
					if (u2.flags[8])
					{
						Game.setComboActive(false,
							this);
					}
					if (u2.flags[9])
					{
						Game.setPlayerHighlight((byte) l,
							false, this);
					}
					if (u2.flags[15])
					{
						Game.refreshLevel(this);
						// In mode 4 a pending garbage row (pendingRow not -1) on a busy board
						// starts effect 14, which battleTimer ends at 400.
						if (this.level2.mode == 4
							&& owner2.grid.pendingRow != -1
							&& Game.isBoardBusy(this.playerBoards[(byte) l]))
						{
							Game.startEffect((byte) 14,
								this);
						}
						if (this.level2.mode != 4)
						{
							Game.refreshStats((byte) l,
								this);
						}
					}
					// All 19 flags are cleared after use, player 0's included, so a flag raised
					// once is handled once.
					for (int i = 0; i < 19; i++)
					{
						u2.flags[i] =
							false;
					}
				}
				// Key repeat runs only on ticking frames. After the 300 ms first delay each repeat
				// adds 30 ms, so a held move repeats about every 30 ms. A heldKey of 0 matches no
				// case and does nothing.
				if (this.repeatDelay > 0)
				{this.repeatDelay -= delta; }
				else
				{
					int key =
						this.heldKey;
					this.repeatDelay += 30;
					Unit u3 = this.level2.players[0];
					// Only a unit whose index is 1 is moved by keys, and only while its status is
					// 2 or 4. Mirrored control swaps the key through mirrorKey first.
					if (u3.index == 1)
					{
						int dir = key;
						if (u3.owner.status == 2
							|| u3.owner.status == 4)
						{
							if (u3.mirrored)
							{dir =
								Game.mirrorKey(key); }
							switch (dir)
							{
								case 3:
								case 11:
									Game.applyMove(
										0,
										u3.owner);
									Game.afterShift(u3);
									break;
								case 4:
								case 13:
									Game.applyMove(
										1,
										u3.owner);
									Game.afterShift(u3);
									break;
								default:
									break;
							}
						}
					}
				}
				// The ghost is shown only when it holds a piece and the board is not busy, which
				// is the same condition that held it back when it was set on flags[1].
				int status = this.level2.players[0].owner.status;
				if (status == 2 || status == 4)
				{
					if (this.ghostBoard.piece != null
						&& !Game.isBoardBusy(this.playerBoards[0]))
					{
						Game.setVisible(true,
							(Actor) this.ghostBoard);
					}
					Game.layoutBoard(this.ghostBoard);
					Game.layoutBoard(this.currentBoard);
				}
				if (this.level2.mode == 4
					&& this.level2.players[1].owner.status == 5)
				{
					Game.layoutBoard(this.opponentBoard);
				}
				// The milestone moves up 1000 ms per frame at most, so after a long gap the clock
				// catches up over several frames. For example, elapsed 2500 from -1000 needs three
				// updates (0, 1000, 2000).
				if (Game.showsClock(this.level2)
					&& this.level2.players[0].owner.elapsed
					- this.lastMilestone > 1000)
				{
					this.lastMilestone +=
						1000;
					Game.updateClock(this);
				}
			}
			super.advance(time, delta);
			return;
		}
		super.advance(time, delta);
	}

	/**
	 * Handles key codes that arrive with the release bit of tryMove set. Releasing the held key
	 * stops the repeat, and codes 2/15 after mirroring end the soft drop. Anything unhandled goes
	 * to super.tryMove.
	 */
	private boolean handleKey(int code)
	{
		if (code == this.heldKey)
		{this.heldKey = 0; }
		Unit u = this.level2.players[0];
		boolean b;
		if (u.index != 1)
		{
			b = false;
		}
		else
		{
			int mapped = code;
			b = true;
			// Uses the mirrored setting from the last press in handleAction, so a release maps the
			// same way as the press before it.
			if (u.mirrored)
			{mapped = Game.mirrorKey(
				code); }
			switch (mapped)
			{
				case 2:
				case 15:
					Game.setSoftDrop(false, u.owner);
					break;
				default:
					b = false;
					break;
			}
		}
		if (b)
		{
			return true;
		}
		return super.tryMove(code, true);
	}

	/**
	 * Handles key presses. It returns true when the press moved the piece; otherwise the press
	 * goes to super.tryMove with the release bit off.
	 */
	private boolean handleAction(int action)
	{
		// Move keys are recorded for auto-repeat before any check, so the 300 ms delay restarts
		// even when the unit cannot move right now.
		if (action == 3 || action == 11
			|| action == 4 || action == 13)
		{
			this.heldKey = action;
			this.repeatDelay = 300;
		}
		Unit u = this.level2.players[0];
		boolean b;
		if (u.index != 1)
		{
			b = false;
		}
		else
		{
			int code = action;
			int status = u.owner.status;
			if (status != 2 && status != 4)
			{
				b = false;
			}
			else
			{
				b = true;
				// Mirroring is worked out again on every press from controlScheme 2.
				u.mirrored = u.controlScheme == 2;
				if (u.mirrored)
				{
					code = Game.mirrorKey(action);
				}
				switch (code)
				{
					case 1:
					case 9:
						Game.rotate(u.owner);
						break;
					case 2:
					case 15:
						Game.setSoftDrop(true,
							u.owner);
						break;
					case 3:
					case 11:
						Game.applyMove(0, u.owner);
						Game.afterShift(u);
						break;
					case 4:
					case 13:
						Game.applyMove(1, u.owner);
						Game.afterShift(u);
						break;
					// Hold works only outside control scheme 3 and target mode 4, and only once
					// canHold is true. An empty hold takes the next piece; otherwise the two
					// pieces are swapped.
					case 7:
						if (u.controlScheme != 3
							&& u.target.mode != 4)
						{
							Game u2 =
								u.owner;
							if (u2.canHold)
							{
								if (u2.heldPiece == null)
								{
									u2.heldPiece =
										u2.currentPiece;
									u2.currentPiece =
										Game.nextPiece(u2);
								}
								else
								{
									Piece over =
										u2.heldPiece;
									u2.heldPiece =
										u2.currentPiece;
									u2.currentPiece =
										over;
								}
								// The piece put into hold is reset to column 4, row 19, rotation
								// 0, hidden and unlocked, ready to come back in as a fresh piece.
								Piece setup =
									u2.heldPiece;
								setup.column =
									4;
								setup.row =
									19;
								setup.visible =
									false;
								setup.locked =
									false;
								u2.heldPiece.rotation =
									0;
								Game.recordStat(6, u2.elapsed, u2.stats);
								Game.recordStat(2, u2.elapsed, u2.stats);
								// canHold goes false, so the next hold needs the model to allow it
								// again.
								u2.holdCooldown = 500;
								u2.canHold = false;
							}
						}
						break;
					// Codes 8, 16 and 17 apply move 3 and codes 10, 12, 14, 18 and 20 apply move
					// 2. Both groups then run afterDrop and raise flags[14] so advance repaints
					// the piece boards.
					case 8:
					case 16:
					case 17:
						Game.applyMove(3, u.owner);
						Game.afterDrop(u);
						u.flags[14] = true;
						break;
					case 10:
					case 12:
					case 14:
					case 18:
					case 20:
						Game.applyMove(2, u.owner);
						Game.afterDrop(u);
						u.flags[14] = true;
						break;
					default:
						b = false;
						break;
				}
			}
		}
		if (b)
		{
			return true;
		}
		return super.tryMove(action, false);
	}

	public final boolean isActive()
	{
		return false;
	}

	/**
	 * Builds the whole screen for level2.mode. setupState sets resumed, hides the app's group and
	 * element, and fills every board, label and timer that advance and release rely on.
	 */
	public final void setupState()
	{
		GameApp gameapp = Game.runtime.app;
		Game.setTune((byte) 4, gameapp.stageLoader);
		super.setupState();
		Game.cancelInput(this);
		gameapp.group.locked = true;
		Game.removeTimer(gameapp.group, Game.runtime.app.timerList);
		Game.setVisible(false, (Actor) gameapp.element);
		// Each resource actor is replaced in the tree by a new Board of the same size that wraps
		// it. release undoes this with replace(board, childAt(0, board)).
		for (int j = 0; j < 6; j++)
		{
			Animation animation4 = (Animation) Game.getResource(131 + j, this.uiBuilder);
			Actor actor1 = (Actor) Game.getResource(137 + j, this.uiBuilder);
			this.backgroundBoards[j] = new Board(0);
			Game.setSize(actor1.width, actor1.height, this.backgroundBoards[j]);
			Game.replace(actor1, (Actor) this.backgroundBoards[j]);
			Game.wrap(this.backgroundBoards[j], actor1);
			Game.setAnimation(this.backgroundBoards[j], 103, animation4);
		}

		// Positions resources 129 and 130 at 1167 and 2334. The field is only a temporary here; it
		// ends up holding resource 128, which release removes.
		for (int k = 0; k < 2; k++)
		{
			this.scrollTimer = (ScrollGroup) Game.getResource(129 + k, this.uiBuilder);
			this.scrollTimer.position = (k + 1) * 1167;
		}

		this.scrollTimer = (ScrollGroup) Game.getResource(128, this.uiBuilder);
		this.scrollTimer.locked = false;
		for (int l = 0; l < 4; l++)
		{
			Actor actor2 = (Actor) Game.getResource(158 + l, this.uiBuilder);
			Animation animation5 = (Animation) Game.getResource(154 + l, this.uiBuilder);
			this.decorBoards[l] = new Board(0);
			Game.setSize(actor2.width, actor2.height, this.decorBoards[l]);
			Game.replace(actor2, (Actor) this.decorBoards[l]);
			Game.wrap(this.decorBoards[l], actor2);
			Game.setAnimation(this.decorBoards[l], 103, animation5);
		}

		for (int i1 = 0; i1 < 2; i1++)
		{
			this.sideTimers[i1] = (ScrollGroup) Game.getResource(152 + i1, this.uiBuilder);
			this.sideTimers[i1].advance(0, 0);
		}

		// In mode 5 the game counts as resumed unless startState is 1, and a fresh game marks
		// startState 2. Other modes count as resumed once owner.elapsed is nonzero.
		if (this.level2.mode == 5)
		{
			this.resumed = this.level2.startState != 1;
			if (!this.resumed)
			{this.level2.startState = 2; }
		}
		else
		{
			this.resumed = this.level2.players[0].owner.elapsed != 0;
		}
		Widget widget = (Widget) Game.getResource(1, this.uiBuilder);
		Widget widget1 = (Widget) Game.getResource(6, this.uiBuilder);
		this.ambientTimer = (ScrollGroup) Game.getResource(98, this.uiBuilder);
		if (this.level2.mode != 3)
		{
			Game.setVisible(false, (Actor) (Widget) Game.getResource(5, this.uiBuilder));
		}
		this.titleElement = (Element) Game.getResource(54, this.uiBuilder);
		this.resultElement = (Element) Game.getResource(100, this.uiBuilder);
		this.resultDelayTimer = (ScrollGroup) Game.getResource(101, this.uiBuilder);
		Game.setVisible(false, (Actor) this.resultElement);
		this.levelLabel = (Element) Game.getResource(61, this.uiBuilder);
		for (int j1 = 0; j1 < 8; j1++)
		{this.messages[j1] = (ByteBuffer) Game.getResource(11 + j1, this.uiBuilder); }

		this.rewardTimer = (ScrollGroup) Game.getResource(185, this.uiBuilder);
		this.extraTimer = (ScrollGroup) Game.getResource(201, this.uiBuilder);
		Actor widget2 = (Widget) Game.getResource(186, this.uiBuilder);
		this.rewardBoard = new Board(0);
		Game.setSize(widget2.width, widget2.height, this.rewardBoard);
		Game.replace(widget2, (Actor) this.rewardBoard);
		Game.wrap(this.rewardBoard, widget2);
		for (int k1 = 0; k1 < 2; k1++)
		{
			Animation animation6 = (Animation) Game.getResource(199 + k1, this.uiBuilder);
			Game.setAnimation(this.rewardBoard, 103, animation6);
		}

		// l1 counts the label slots (resources 55 onward) filled below, so the loop after this
		// block shows exactly that many.
		int l1 = 0;
		if (this.level2.mode == 4)
		{
			this.scoreLabel = Game.createLabel(0, 66, this);
			Element label = this.scoreLabel;
			if (label.alignment != 2)
			{
				label.alignment = 2;
				Game.invalidate((Actor) label);
			}
			Element element = (Element) Game.getResource(58, this.uiBuilder);
			if (element.alignment != 2)
			{
				element.alignment = 2;
				Game.invalidate((Actor) element);
			}
			this.opponentScoreLabel = Game.createLabel(1, 66, this);
			Element opponent = this.opponentScoreLabel;
			if (opponent.alignment != 0)
			{
				opponent.alignment = 0;
				Game.invalidate((Actor) opponent);
			}
			Element element1 = (Element) Game.getResource(60, this.uiBuilder);
			if (element1.alignment != 0)
			{
				element1.alignment = 0;
				Game.invalidate((Actor) element1);
			}
			l1 = 2;
			Element element2 = (Element) Game.getResource(71, this.uiBuilder);
			Game.setText(new ByteBuffer((ByteBuffer) Game.getResource(68, this.uiBuilder)), element2);
			this.opponentLabel = (Element) Game.getResource(88, this.uiBuilder);
			this.opponentNameLabel = (Element) Game.getResource(86, this.uiBuilder);
			for (int i2 = 0; i2 < Game.playerCount(this.level2); i2++)
			{
				for (int l2 = 0; l2 < 3; l2++)
				{
					// i2 * 6 / 2 is i2 * 3, so player 0 shows widgets 89 to 91 and player 1 shows
					// 92 to 94.
					Game.setVisible(true, (Actor) (Widget) Game.getResource(89 + i2 * 6 / 2 + l2, this.uiBuilder));
				}
			}

			for (int j2 = 0; j2 < 6; j2++)
			{
				Game.setVisible(true, (Actor) Game.getResource(204 + j2, this.uiBuilder));
			}

			this.battleTimer = (ScrollGroup) Game.getResource(85, this.uiBuilder);
		}
		else
		{
			// Slots are given out in order: score, clock, level, target. For example, mode 0 with
			// both score and clock shown uses slots 0 to 3. In mode 3 the score uses resource 73
			// and no slot.
			if (Game.showsScore(this.level2))
			{
				if (this.level2.mode == 3)
				{this.scoreLabel =
					(Element) Game.getResource(73, this.uiBuilder); }
				else
				{
					this.scoreLabel = Game.createLabel(0, 66, this);
					l1 = 1;
				}
			}
			if (Game.showsClock(this.level2))
			{
				this.milestoneLabel = Game.createLabel(l1, 67, this);
				Game.updateClock(this);
				l1++;
			}
			if (this.level2.mode == 5)
			{
				this.levelLabel = Game.createLabel(l1, 65, this);
				l1++;
			}
			if (this.level2.mode == 2
				|| this.level2.mode == 0)
			{
				this.levelLabel = Game.createLabel(l1, 64, this);
				l1++;
				if (this.level2.mode == 0)
				{
					this.targetLabel = Game.createLabel(l1, 69, this);
					l1++;
				}
			}
		}
		for (int k2 = 0; k2 < l1; k2++)
		{
			Widget widget4 = (Widget) Game.getResource(55 + k2, this.uiBuilder);
			Game.setVisible(true, (Actor) widget4);
			// In modes 3 and 4 the slot widgets move to y 235. The first one also shifts 179 px
			// right and shows its second child instead of its first.
			if (this.level2.mode == 4 || this.level2.mode == 3)
			{
				Game.setPosition((short) (widget4.originX + (k2 == 0 ? 179 : 0)), (short) 235, widget4);
				if (k2 == 0)
				{
					Game.setVisible(false, Game.childAt(0, widget4));
					Game.setVisible(true, Game.childAt(1, widget4));
				}
			}
		}

		this.playerTwoElement = (Element) Game.getResource(10, this.uiBuilder);
		if (Game.isTwoPlayer(this.level2))
		{
			Game.setVisible(true, (Actor) this.playerTwoElement);
			if (this.level2.mode == 4)
			{
				Element playerTwo = this.playerTwoElement;
				Game.setPosition((short) 3, Game.getY(this.playerTwoElement), playerTwo);
				Game.setVisible(false, (Actor) (Element) Game.getResource(87, this.uiBuilder));
				Game.setVisible(false, (Actor) this.playerTwoElement);
			}
		}
		else
		{
			Game.setVisible(false, (Actor) this.playerTwoElement);
		}
		this.readyTimer = (ScrollGroup) Game.getResource(45, this.uiBuilder);
		if (this.level2.mode == 3)
		{this.readyTimer.locked = false; }
		this.overlay = (Actor) Game.getResource(51, this.uiBuilder);
		Game.setVisible(false, this.overlay);
		this.background = null;
		this.background = (Widget) Game.getResource(50, this.uiBuilder);
		for (int j2 = 0; j2 < 2; j2++)
		{
			Actor actor4 = (Widget) Game.getResource(52 + j2, this.uiBuilder);
			this.comboBoards[j2] = new Board(0);
			Game.setSize(actor4.width, actor4.height, this.comboBoards[j2]);
			Game.replace(actor4, (Actor) this.comboBoards[j2]);
			Game.wrap(this.comboBoards[j2], actor4);
			Game.setVisible(false, (Actor) this.comboBoards[j2]);
			this.comboTimers[j2] = (ScrollGroup) Game.getResource(43 + j2, this.uiBuilder);
			Animation animation7 = (Animation) Game.getResource(46 + j2, this.uiBuilder);
			Game.setAnimation(this.comboBoards[j2], 103, animation7);
		}

		// A combo restored from the model starts its effect with the timer already at 200, the
		// value at which advance ends it.
		boolean firstHasCombo = Game.hasCombo((byte) 0, this.level2);
		if (firstHasCombo || Game.hasCombo((byte) 1, this.level2))
		{
			Game.setComboActive(true, this);
			Game.startEffect(firstHasCombo ? (byte) 6 : (byte) 7, this);
			this.comboTimers[firstHasCombo ? 0 : 1].position = 200;
		}
		Canvas2 renderer = Game.loadCanvas((byte) 32, true, gameapp);
		this.playerBoards[0] = new Board(this.level2.players[0].owner.grid, renderer, true, 1);
		Game.reparent(widget, (Actor) this.playerBoards[0]);
		this.idleTimer = (ScrollGroup) Game.getResource(30, this.uiBuilder);
		Canvas2 renderer1 = Game.loadCanvas((byte) 29, true, gameapp);
		this.clearTimer = (ScrollGroup) Game.getResource(165, this.uiBuilder);
		this.clearAnimation = (Animation) Game.getResource(166, this.uiBuilder);
		this.clearBoard = new Board(renderer1, 6, 4);
		Game.reparent(widget, (Actor) this.clearBoard);
		Game.setAnimation(this.clearBoard, 1, this.clearAnimation);
		if (this.level2.mode == 3)
		{
			this.duelTimer = (ScrollGroup) Game.getResource(203, this.uiBuilder);
			Game.activate((Updatable) this.duelTimer);
		}
		if (this.level2.mode == 4)
		{
			this.versusIntroTimer = (ScrollGroup) Game.getResource(95, this.uiBuilder);
			Game.activate((Updatable) this.versusIntroTimer);
			Element element3 = (Element) Game.getResource(96, this.uiBuilder);
			Game.setText(new ByteBuffer(this.level2.status), element3);
		}
		// Mode 4 shares one board between the two players; mode 3 gets its own board for player 1
		// under widget 6.
		if (Game.isTwoPlayer(this.level2) && this.level2.mode != 5)
		{
			if (this.level2.mode == 4)
			{
				this.playerBoards[1] = this.playerBoards[0];
			}
			else
			{
				Canvas2 renderer2 = Game.loadCanvas((byte) 30, true, gameapp);
				this.playerBoards[1] = new Board(this.level2.players[1].owner.grid, renderer2, 1);
				Game.reparent(widget1, (Actor) this.playerBoards[1]);
			}
		}
		this.opponentBoard = new Board(renderer1, 7, 4);
		Game.reparent(widget, (Actor) this.opponentBoard);
		if (this.level2.mode == 4 && this.level2.players[1].owner.status == 5)
		{
			Game.setPiece(this.level2.players[1].owner.opponentPiece,
				true, this.opponentBoard);
			Game.layoutBoard(this.opponentBoard);
		}
		else
		{
			Game.setVisible(false, (Actor) this.opponentBoard);
		}
		this.ghostBoard = new Board(renderer1, 7, 4);
		Game.reparent(widget, (Actor) this.ghostBoard);
		this.currentBoard = new Board(renderer1, 4, 4);
		Game.reparent(widget, (Actor) this.currentBoard);
		Piece piece = this.level2.players[0].owner.currentPiece;
		// A piece counts as falling only if it exists and is not locked. Only a falling piece is
		// drawn on the current board or gets a ghost.
		boolean pieceFalling = piece != null && !piece.locked;
		if (pieceFalling)
		{
			Game.setPiece(piece, false, this.currentBoard);
			Game.layoutBoard(this.currentBoard);
		}
		// A mode 5 game waiting in startState 2 never shows the ghost here.
		if (this.level2.ghostEnabled)
		{
			if (this.level2.startState != 2 && pieceFalling)
			{
				Game.setPiece(Game.ghostPiece(
					this.level2.players[0]), true,
					this.ghostBoard);
				Game.layoutBoard(this.ghostBoard);
			}
			else
			{
				Game.setVisible(false, (Actor) this.ghostBoard);
			}
		}
		else
		{
			Game.setVisible(false, (Actor) this.ghostBoard);
		}
		Widget widget3 = (Widget) Game.getResource(9, this.uiBuilder);
		this.holdBoard = new Board(renderer1, 4);
		Game.reparent(widget3, (Actor) this.holdBoard);
		Piece heldPiece = this.level2.players[0].owner.heldPiece;
		if (heldPiece == null)
		{Game.setVisible(false, (Actor) this.holdBoard); }
		else
		{Game.setPiece(heldPiece, false, this.holdBoard); }
		ScrollGroup lockTimer = (ScrollGroup) Game.getResource(48, this.uiBuilder);
		this.lockBoard = new Board(Game.loadCanvas((byte) 31, true, gameapp), 5, lockTimer, 4);
		this.lockHolder = new Board(0);
		Game.reparent(widget, (Actor) this.lockHolder);
		Game.reparent((Widget) this.lockHolder, (Actor) this.lockBoard);
		Animation animation10 = (Animation) Game.getResource(49, this.uiBuilder);
		Game.setAnimation(this.lockHolder, 103, animation10);
		this.resultTimer = (ScrollGroup) Game.getResource(32, this.uiBuilder);
		int previewCount = Game.previewCount(this);
		for (int l3 = 0; l3 < 2; l3++)
		{
			this.panelTimers[l3] = (ScrollGroup) Game.getResource(41 + l3, this.uiBuilder);
			this.previewPanels[l3] = (Widget) Game.getResource(39 + l3, this.uiBuilder);
		}

		for (int i4 = 0; i4 < previewCount; i4++)
		{
			Widget widget6 = (Widget) Game.getResource(7 + i4, this.uiBuilder);
			for (int i5 = 0; i5 < 4; i5++)
			{
				this.previewBoards[i4][i5] = new Board(renderer1, -1 + i5, 4);
				Game.reparent(widget6, (Actor) this.previewBoards[i4][i5]);
				Board board = this.previewBoards[i4][i5];
				// Rows are stacked 0, 55, 93 and 131 px down: the first step is 55 px and each
				// later one 38 px.
				short offset;
				if (i5 <= 1)
				{offset = (short) (i5 * 55); }
				else
				{offset = (short) (55 + (i5 - 1) * 38); }
				Game.setPosition((short) 0, offset, board);
				if (this.level2.mode == 3)
				{
					Animation animation11 = (Animation) Game.getResource(107 + i5, this.uiBuilder);
					Game.setAnimation(this.previewBoards[i4][i5], 5, animation11);
				}
				if (this.level2.mode == 4)
				{
					Animation animation12 = (Animation) Game.getResource(74 + i4 * 4 + i5, this.uiBuilder);
					Game.setAnimation(this.previewBoards[i4][i5], 200, animation12);
				}
				if (!this.resumed || this.level2.mode == 5)
				{
					Animation animation13 = (Animation) Game.getResource(26 + i5, this.uiBuilder);
					Game.setAnimation(this.previewBoards[i4][i5], 5, animation13);
				}
			}

			// With startState 2 the previews are left empty and hidden. In mode 4 they are also
			// hidden until the game has been resumed.
			if (this.level2.startState != 2)
			{Game.updateNextPieces((byte) i4, this); }
			if (this.level2.startState == 2 || this.level2.mode == 4 && !this.resumed)
			{Game.setVisible(false, (Actor) widget6); }
		}

		Widget firstPanel = this.previewPanels[0];
		Game.setVisible(this.previewBoards[0][0].piece != null, (Actor) firstPanel);
		Widget secondPanel = this.previewPanels[1];
		Game.setVisible(this.holdBoard.piece != null || this.level2.mode == 4, (Actor) secondPanel);
		this.bonusTimer = (ScrollGroup) Game.getResource(151, this.uiBuilder);
		Game.getResource(7, this.uiBuilder);
		this.menuElement = (Element) Game.getResource(112, this.uiBuilder);
		this.menuPanel = (Widget) Game.getResource(111, this.uiBuilder);
		this.hintElement = (Element) Game.getResource(97, this.uiBuilder);
		if (this.level2.mode == 3)
		{
			Game.setPlayerHighlight((byte) 0, true, this);
			Game.setPlayerHighlight((byte) 1, true, this);
		}
		if (this.badgeState != 5)
		{
			this.badgeTimer.position = 980;
			this.badgeTimer.advance(0, 0);
		}
		// A fresh game rewinds and locks start timer 24, or 25 in modes 4 and 5. Phase 0 then
		// starts effect 2 on it.
		if (!this.resumed)
		{
			int timerOffset = 0;
			if (this.level2.mode == 5 || this.level2.mode == 4)
			{
				timerOffset = 1;
			}
			this.startTimer = (ScrollGroup) Game.getResource(24 + timerOffset, this.uiBuilder);
			this.startTimer.position = 0;
			this.startTimer.advance(0, 0);
			ScrollGroup timer = this.startTimer;
			timer.position = 0;
			timer.locked = true;
		}
		if (this.level2.mode == 5)
		{
			// A mode 5 game waiting for its stage starts from the saved field, with no falling
			// piece drawn.
			if (this.level2.startState == 2)
			{
				Game.setPiece(null,
					false, this.currentBoard);
				Game.restoreState(this.level2.savedField,
					this.level2.players[0].owner);
				Game.refreshStats((byte) 0, this);
				Game.redrawBoard(this.playerBoards[0]);
			}
			this.challengeTimer = (ScrollGroup) Game.getResource(167, this.uiBuilder);
			this.challengeResetTimer = (ScrollGroup) Game.getResource(168, this.uiBuilder);
		}
		if (this.level2.mode == 4)
		{
			this.opponentScore =
				this.level2.players[0].owner.elapsed == 0 ? 0
					: Game.opponentScore(this.level2);
			this.slideTimer =
				(ScrollGroup) Game.getResource(82, this.uiBuilder);
			this.opponentSlideTimer =
				(ScrollGroup) Game.getResource(84, this.uiBuilder);
			byte side = (byte) this.level2.stage;
			this.leftSide = side == 0;
			Game.setSideActive((byte) this.level2.stage, true, this);
			this.wasResumed = this.resumed;
			int start;
			// A fresh mode 4 game starts both slides in the centre (825); a resumed one starts at
			// the edge of its side, 0 for side 0 and 1650 for side 1.
			if (!this.wasResumed)
			{
				start = 825;
			}
			else if (side == 0)
			{
				start = 0;
			}
			else
			{
				start = 1650;
			}
			Game.seek(this.opponentSlideTimer, start);
			Game.seek(this.slideTimer, start);
		}
		this.pauseTimer =
			(ScrollGroup) Game.getResource(113, this.uiBuilder);
		for (int k5 = 0; k5 < 3; k5++)
		{
			this.flashTimers[k5] =
				(ScrollGroup) Game.getResource(162 + k5, this.uiBuilder);
		}
		Frame frame = (Frame) Game.getResource(271, this.uiBuilder);
		// The particle stage is aligned 6 px right of player 0's board and uses its cell size. Its
		// eight debris frames come from resources 263 to 270.
		this.particles = new Stage(
			(short) (Game.getX((Actor) this.playerBoards[0]) + 6),
			Game.getY((Actor) this.playerBoards[0]),
			(short) this.playerBoards[0].cellSize, frame);
		Stage stage = this.particles;
		Canvas2 renderer3 = this.uiBuilder;
		for (int l5 = 0; l5 < 8; l5++)
		{stage.frames[l5] =
			(Frame) Game.getResource(263 + l5, renderer3); }

		Game.reparent((Widget) this, (Actor) this.particles);
		if (this.level2.mode == 0)
		{
			// For example, a score of 700 gives a target of 1000, and a score of 12000 gives
			// 15000.
			int score = this.level2.players[0].owner.score;
			if (score < 500)
			{this.nextScoreTarget =
				500; }
			else if (score < 1000)
			{this.nextScoreTarget =
				1000; }
			else
			{
				this.nextScoreTarget = 5000;
				while (this.nextScoreTarget <= score)
				{
					this.nextScoreTarget += 5000;
				}
			}
		}
		if (this.level2.mode == 2
			|| this.level2.mode == 0)
		{
			// For example, with 25 lines mode 2 counts up from -40 and mode 0 from the
			// constructor's 10; both end at 30.
			int lines =
				this.level2.players[0].owner.lines;
			if (this.level2.mode == 2)
			{
				this.nextLevel = -40;
			}
			while (this.nextLevel <= lines)
			{
				this.nextLevel += 10;
			}
		}
		if (this.level2.mode == 1
			|| this.level2.mode == 3)
		{
			this.timed = true;
			this.nextTimeWarning = 90000;
			if (this.level2.mode == 3)
			{
				this.nextTimeWarning = 120000;
			}
			int remaining =
				this.level2.timeLimit
					- this.level2.players[0].owner.elapsed;
			// Steps down by 30000 until the warning is below the time left, then adds 999. With
			// 120000 ms left this gives 90999. With 25000 left it reaches 0 and uses 10999. With
			// 8000 left it gives 999.
			while (this.nextTimeWarning >= remaining)
			{
				this.nextTimeWarning -= 30000;
			}
			if (this.nextTimeWarning == 0 && remaining > 10999)
			{
				this.nextTimeWarning = 10999;
			}
			else
			{
				this.nextTimeWarning += 999;
			}
		}
		if (this.level2.mode == 5)
		{
			Game.refreshChallenge(this);
		}
		Game.refreshLevel(this);
		Game.refreshTime(this);
		// A fresh start adds 500 ms transitions for the title and three more elements.
		if (!this.resumed)
		{
			LinkState linker = Game.defaultFont();
			Game.addTransition(new Projectile(this.titleElement,
				linker, 500), this.transitions);
			Element element4 = (Element) Game.getResource(4, this.uiBuilder);
			Game.addTransition(new Projectile(element4,
				linker, 500), this.transitions);
			element4 = (Element) Game.getResource(70, this.uiBuilder);
			Game.addTransition(new Projectile(element4,
				linker, 500), this.transitions);
			element4 = (Element) Game.getResource(71, this.uiBuilder);
			Game.addTransition(new Projectile(element4,
				linker, 500), this.transitions);
			this.transitionTime = 500;
		}
		if (this.level2.mode != 4)
		{Game.refreshStats((byte) 0, this); }
		if (this.level2.mode == 3)
		{Game.refreshStats((byte) 1, this); }
	}

	/**
	 * Does nothing beyond super.release unless playerBoards[0] is set. Because playerBoards[0] is
	 * nulled here, a second call also does only super.release.
	 */
	public final void release()
	{
		if (this.playerBoards[0] != null)
		{
			Game.removeTimer(this.idleTimer, Game.runtime.app.timerList);
			Game.disposeBoard(this.lockBoard);
			for (int j = 0; j < 2; j++)
			{
				Game.replace((Actor) this.comboBoards[j],
					Game.childAt(0, this.comboBoards[j]));
				this.comboBoards[j] = null;
				Game.removeTimer(this.comboTimers[j],
					Game.runtime.app.timerList);
				Game.removeTimer(this.sideTimers[j],
					Game.runtime.app.timerList);
			}

			Game.removeTimer(this.readyTimer, Game.runtime.app.timerList);
			for (int k = 0; k < 4; k++)
			{
				Game.replace((Actor) this.decorBoards[k],
					Game.childAt(0, this.decorBoards[k]));
				this.decorBoards[k] = null;
			}

			Game.reparent((Widget) null, (Actor) this.playerBoards[0]);
			Game.disposeBoard(this.playerBoards[0]);
			this.playerBoards[0] = null;
			// In mode 4 entry 1 is the same board as entry 0, which is already disposed, so only
			// mode 3 disposes it.
			if (this.level2.mode == 3)
			{
				Game.reparent((Widget) null, (Actor) this.playerBoards[1]);
				Game.disposeBoard(this.playerBoards[1]);
				this.playerBoards[1] = null;
			}
			this.playerBoards[1] = null;
			Game.reparent((Widget) null, (Actor) this.currentBoard);
			this.currentBoard = null;
			Game.reparent((Widget) null, (Actor) this.holdBoard);
			this.holdBoard = null;
			Game.reparent((Widget) null, (Actor) this.ghostBoard);
			this.ghostBoard = null;
			Game.reparent((Widget) null, (Actor) this.lockHolder);
			this.lockHolder = null;
			Game.reparent((Widget) null, (Actor) this.opponentBoard);
			this.opponentBoard = null;
			int j = Game.previewCount(this);
			for (int k1 = 0; k1 < j; k1++)
			{
				for (int l = 0; l < 4; l++)
				{
					Game.reparent((Widget) null,
						(Actor) this.previewBoards[k1][l]);
					this.previewBoards[k1][l] = null;
				}
			}

			Game.removeTimer(this.resultDelayTimer, Game.runtime.app.timerList);
			if (this.duelTimer != null)
			{Game.removeTimer(this.duelTimer,
				Game.runtime.app.timerList); }
			if (this.versusIntroTimer != null)
			{Game.removeTimer(this.versusIntroTimer,
				Game.runtime.app.timerList); }
			if (this.level2.mode == 4)
			{
				Game.removeTimer(this.battleTimer,
					Game.runtime.app.timerList);
				Game.removeTimer(this.opponentSlideTimer,
					Game.runtime.app.timerList);
				Game.removeTimer(this.slideTimer,
					Game.runtime.app.timerList);
			}
			if (this.startTimer != null)
			{Game.removeTimer(this.startTimer,
				Game.runtime.app.timerList); }
			Game.removeTimer(this.pauseTimer, Game.runtime.app.timerList);
			Game.removeTimer(this.rewardTimer, Game.runtime.app.timerList);
			Game.removeTimer(this.extraTimer, Game.runtime.app.timerList);
			Game.replace((Actor) this.rewardBoard,
				Game.childAt(0, this.rewardBoard));
			this.rewardBoard = null;
			for (int i1 = 0; i1 < 3; i1++)
			{
				Game.removeTimer(this.flashTimers[i1],
					Game.runtime.app.timerList);
			}

			Engine.finishDebris(this.particles);
			Engine.finishDust(this.particles);
			Game.removeTimer(this.resultTimer, Game.runtime.app.timerList);
			for (int j1 = 0; j1 < 2; j1++)
			{
				Game.removeTimer(this.panelTimers[j1],
					Game.runtime.app.timerList);
			}

			Game.removeTimer(this.ambientTimer, Game.runtime.app.timerList);
			if (this.badgeTimer != null)
			{Game.removeTimer(this.badgeTimer,
				Game.runtime.app.timerList); }
			Game.removeTimer(this.bonusTimer, Game.runtime.app.timerList);
			for (int k1 = 0; k1 < 6; k1++)
			{
				Game.replace((Actor) this.backgroundBoards[k1],
					Game.childAt(0, this.backgroundBoards[k1]));
				this.backgroundBoards[k1] = null;
			}

			Game.removeTimer(this.scrollTimer, Game.runtime.app.timerList);
			// Undoes the hiding and locking of the app group and element done at the start of
			// setupState.
			GameApp gameapp = Game.runtime.app;
			Game.activate((Updatable) gameapp.group);
			gameapp.group.locked = false;
			Game.setVisible(true, (Actor) gameapp.element);
			Game.removeTimer(this.clearTimer, Game.runtime.app.timerList);
			Game.reparent((Widget) null, (Actor) this.clearBoard);
			this.clearBoard = null;
			if (this.level2.mode == 5)
			{
				Game.removeTimer(this.challengeTimer, Game.runtime.app.timerList);
				Game.removeTimer(this.challengeResetTimer, Game.runtime.app.timerList);
			}
		}
		super.release();
	}

	/**
	 * Game input is taken only in phase 3: b true goes to handleKey, which ends held moves and
	 * soft drop, and false goes to handleAction, which makes the moves. In other phases pending
	 * input is cancelled before super handles the code.
	 */
	public final boolean tryMove(int action, boolean b)
	{
		if (this.phase == 3)
		{
			if (b)
			{
				return this.handleKey(action);
			}
			return this.handleAction(action);
		}
		Game.cancelInput(this);
		return super.tryMove(action, b);
	}

	public final boolean handleCommand(int command)
	{
		boolean handled = true;
		switch (command)
		{
			case 2:
				// Dismisses the phase 7 stage dialog. It shows the first preview, starts the
				// board, clears startState, refreshes previews and starts effect 32, which advance
				// ends on challengeTimer at 640.
				if (this.phase == 7 && this.resultElement.visible)
				{
					Game.setVisible(false, (Actor) this.resultElement);
					Game.setVisible(true, (Actor) this.previewBoards[0][0].container);
					Game.activateBoard(this.playerBoards[0]);
					this.level2.startState = 0;
					Game.updateNextPieces((byte) 0, this);
					Game.startEffect((byte) 32, this);
					Game.showDialog(0, null, 0, this);
				}
				break;
			case 24:
				// Once the screen is closing in phase 6, command 24 is handled as 39, the same
				// command phase 6 sends from advance.
				if (this.phase == 6)
				{
					command = 39;
				}
				handled = super.handleCommand(command);
				break;
			default:
				handled = super.handleCommand(command);
				break;
		}
		return handled;
	}

	public final void refresh()
	{
		super.refresh();
		Game.showDialog(0, null, 0, this);
		// Checks the app's game mode rather than level2's. In mode 3 finished is worked out again
		// from elapsed against timeLimit, and the clock and both players' stats are refreshed when
		// time is up.
		if (Game.runtime.app.game.mode == 3)
		{
			this.finished = this.level2.players[0].owner.elapsed >= this.level2.timeLimit;
			if (this.finished)
			{Game.updateClock(
				this); }
			if (this.finished)
			{
				Game.refreshStats((byte) 0, this);
				Game.refreshStats((byte) 1, this);
			}
		}
		// Keeps the board's frozen state in step with the pause state after every refresh.
		this.playerBoards[0].frozen = Game.isPaused(this);
	}

	/**
	 * Sizes the fixed arrays and sets the starting counters that setupState later adjusts.
	 */
	public GameplayScreen(byte t, Game parent)
	{
		super(t, 3);
		this.previewBoards = new Board[2][4];
		this.messages = new ByteBuffer[8];
		this.comboTimers = new ScrollGroup[2];
		this.comboBoards = new Board[2];
		this.sideTimers = new ScrollGroup[2];
		this.decorBoards = new Board[4];
		this.flashTimers = new ScrollGroup[3];
		this.backgroundBoards = new Board[6];
		this.panelTimers = new ScrollGroup[2];
		this.previewPanels = new Widget[2];
		this.playerFlags = new boolean[2];
		this.level2 = parent;
		this.comboState = 0;
		this.badgeState = 5;
		this.repeatDelay = 300;
		this.lastMilestone = -1000;
		this.heldKey = 0;
		this.nextScoreTarget = 500;
		this.nextLevel = 10;
		this.nextTimeWarning = 90000;
		this.resultType = 0;
		this.leftSide = true;
		this.transition = 0;
		this.phase = 0;
		for (int i = 0; i < 2; ++i)
		{
			this.playerFlags[i] = false;
		}
		// Outside mode 5 startState is reset to 0, so only mode 5 keeps a startState from before
		// this screen.
		if (this.level2.mode != 5)
		{this.level2.startState = 0; }
	}
}
