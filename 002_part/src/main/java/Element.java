/*
 * Draws one on-screen element whose mode, fixed at construction, picks what it draws: mode 0 is
 * text, either one line or several wrapped lines of which only the rows inside the clip are drawn;
 * mode 1 is the mask frame; mode 2 is a sprite drawn from image with baseIndex; any other mode is
 * a rectangle filled with the palette colour. Records are read by readRecord (text), readFlags
 * (frame) or readPalette (colour), each starting with Game.readActor. Animation tracks arrive
 * through onEvent, which routes id 7 to syncState in mode 2 and id 8 to syncPalette in mode 3.
 * Each sync stores the current value into the track's base slots when called with false and
 * applies the track's values when called with true.
 */
import javax.microedition.lcdui.Graphics;

// Widget drawn as text, an image, a sprite or a filled colour, depending on mode

public class Element extends Actor
{
	/**
	 * Set once in a constructor; it decides both the branch layout draws and how onEvent routes
	 * animation tracks.
	 */
	public byte mode;	
	public ByteBuffer label;	
	public LinkState textStyle;	
	public byte alignment;	
	public short lineCount;	
	public short firstLine;	
	public Frame image;	
	public int baseIndex;	
	/**
	 * Per-line pixel widths used for alignment; the single-line path reads only entry 0.
	 */
	public short[] lineWidths;
	/**
	 * In text mode a true value selects the multi-line path and a false one suspends the element
	 * after readRecord; in modes 1 and 2 it changes how the image is drawn.
	 */
	public boolean enabled;
	public boolean mirrored;
	/**
	 * In colour modes this holds red, green and blue in 0 to 255; in multi-line text layout reads
	 * the same array as line start offsets, line i running from entry i to entry i+1.
	 */
	public short[] palette;
	public Frame mask;
	/**
	 * Compared with width in invalidate to decide whether wrapped text must be rebuilt.
	 */
	public short lastWidth;
	/**
	 * One-slot buffer that syncState fills from an animation track in mode 2.
	 */
	public int[] state;
	
	public Element(int mode_)
	{
		mode = (byte) mode_;

		switch (mode_) 
		{
			// Although listed first, this branch is taken for every mode except 0, 1 and 2, which
			// are the filled-colour modes needing a three-slot palette.
			default: 
			{
				palette = new short[3];
				break;
			}

			case 2: 
			{
				state = new int[1];
				break;
			}

			case 0: 
			{
				alignment = 0;
				label = new ByteBuffer();
				lineCount = 1;
				break;
			}

			case 0x1: 
			{
				break;
			}
		}
	}

	/**
	 * Unlike the one-argument constructor, this allocates no palette or state array, so it is only
	 * complete for modes that need neither.
	 */
	public Element(Widget par, LinkState ls, ByteBuffer title, short ox, short oy, short w, short h, byte kind_, int mode_)
	{
		mode = (byte) mode_;
		lineCount = 1;
		
		Game.reparent(par, this);
		Game.setBounds(ox, oy, w, h, this);
		Game.setFont(ls, this);
		Game.setText(title, this);
		// alignment is still 0 at this point, so a kind_ of 0 skips the invalidate call.
		if(alignment != kind_)
		{
			alignment = kind_;
			Game.invalidate(this);
		}	
	}

	public final void layout(Graphics2 g)
	{
		switch (mode) 
		{
			// label
			case 0:
			{
				ByteBuffer text = label;
				LinkState p = textStyle;
				boolean isempty = text.bytes[0] == 0;
				if(isempty)
					break;
				if(p == null)
					break;
				// Wrapped text is drawn only when enabled and more than one line exists; otherwise
				// the single-line path below is used.
				if(enabled && lineCount > 1)
				{
					// multi-line text: only the lines inside the clip are drawn
					short[] starts = palette;
					short lines = lineCount;
					short x0 = originX;
					short y0 = originY;
					short w = width;
					short h0 = height;
					short first = firstLine;
					byte align = alignment;
					short[] widths = lineWidths;
					if(p == null)
						return;
					int fontHeight = Game.fontHeight(p);
					int rowHeight = fontHeight;
					// The first row is only fontHeight tall, since spacing comes after a line;
					// later rows advance by fontHeight plus lineSpacing.
					int lineHeight = fontHeight + p.lineSpacing;
					short sx = (short)(x0 + g.offsetX);
					short dy = g.offsetY;
					short sy = (short)(y0 + dy);
					// True when the element's whole width lies inside the clip; the short casts
					// keep the comparison in 16-bit range.
					boolean insideX = sx >= g.clipX && (short)(sx + w - 1) <= (short)(g.clipX + g.clipWidth - 1);
					short clipTop = g.clipY;
					short clipBottom = (short)(g.clipY + g.clipHeight - 1);
					short bottom = (short)(sy + h0 - 1);
					// Number of pixels of the element lying above the clip top; zero or less means
					// drawing starts at firstLine.
					int skip = clipTop - sy;
					int line = first;
					int top = sy;
					if(skip > 0)
					{
						top = sy + skip;
						if(skip > fontHeight)
						{
							// Example: fontHeight 10 and lineSpacing 2 give lineHeight 12; with
							// skip 30 the line is first + 1 + (30 - 10) / 12 = first + 2, whose
							// row spans 24 to 33 and contains the clip top.
							line = first + 1 + (skip - fontHeight) / lineHeight;
							rowHeight = lineHeight;
						}
					}
					// The clip starts below the last line, so nothing is drawn.
					if(line > lines - 1)
						return;
					short visibleBottom = bottom;
					if(bottom > clipBottom)
						visibleBottom = clipBottom;
					int skipped = (line - first) * lineHeight;
					// ty and the clip bounds below are turned back into element coordinates by
					// removing g.offsetY, matching how rowTop and rowBottom are measured.
					short ty = (short)(sy - g.offsetY + skipped);
					int clipTopLocal = top - dy;
					int clipBottomLocal = visibleBottom - dy;
					int index = line;
					int rowTop = y0 + skipped;
					int rowBottom = rowTop + rowHeight;
					do
					{
						// unclipped is true only for rows lying wholly inside the clip rectangle,
						// and is reset to false once the loop ends.
						g.unclipped = insideX && rowTop >= clipTopLocal && rowBottom - 1 <= clipBottomLocal;
						// Character count of this line comes from consecutive start offsets, so
						// the starts array needs lineCount + 1 entries.
						int count = starts[index + 1] - starts[index];
						Game.drawText(g, label, (short)(x0 + Game.alignOffset(align, w, widths[index])), ty, starts[index], count, p);
						ty += lineHeight;
						index++;
						rowTop = rowBottom;
						rowBottom += lineHeight;
					} while(index < lines && rowTop <= clipBottomLocal);
					g.unclipped = false;
					return;
				}
				short x0 = originX;
				short y0 = originY;
				short w = width;
				short h0 = height;
				byte align = alignment;
				int length = Game.textLength(label.bytes);
				short lineWidth = lineWidths[0];
				if(label.bytes[0] == 0)
					break;
				short sx = (short)(x0 + g.offsetX);
				short sy = (short)(y0 + g.offsetY);
				short cx = g.clipX;
				short cy = g.clipY;
				short cw = g.clipWidth;
				short ch = g.clipHeight;
				// An element wholly inside the clip is drawn with unclipped set; one that does not
				// even touch the clip is skipped, and a partial overlap is drawn with unclipped
				// left false.
				if(sx >= cx && sy >= cy && (short)(sx + w - 1) <= (short)(cx + cw - 1)
						&& (short)(sy + h0 - 1) <= (short)(cy + ch - 1))
				{
					g.unclipped = true;
				}
				else
				{
					boolean overlaps = sx + w >= cx && sy + h0 >= cy && cx + cw >= sx && cy + ch >= sy;
					if(!overlaps)
						break;
				}
				Game.drawText(g, label, (short)(x0 + Game.alignOffset(align, w, lineWidth)), y0, 0, length, p);
				g.unclipped = false;
				break;
			}

			case 0x1: 
			{
				Frame fi = mask;
				if(fi == null)
					break;
				// With neither flag set the frame is drawn straight into the bounds; otherwise
				// drawRegion is given the full frame size as its source.
				if(!enabled && !mirrored)
				{
					Game.drawImage(fi,originX,originY,(short)0,(short)0,width,height,g);
					break;
				} else
				{
					Game.drawRegion(fi,fi.width,fi.height,(short)0,(short)0,(short)0,(short)0,fi.width,fi.height,originX,originY,width,height,g);
				}
				break;
			}

			case 2: 
			{
				if(image == null)
				{
					break;
				}
				Game.drawSprite(baseIndex, g, originX, originY, width, height, enabled, mirrored, image);
				break;
			}

			// filled colour
			default:
			{
				// The fill rectangle is the element rectangle cut to the clip: an element at 10
				// with width 50 (10 to 60) and a clip from 0 to 40 gives left 10 and width 30.
				short x0 = originX;
				short y0 = originY;
				short w = width;
				short h0 = height;
				((MidpGraphics)g).graphics.setColor(palette[0], palette[1], palette[2]);
				short sx = (short)(x0 + g.offsetX);
				short sy = (short)(y0 + g.offsetY);
				short left = sx;
				short top = sy;
				int clipRight = g.clipX + g.clipWidth;
				int right = sx + w;
				int clipBottom = g.clipY + g.clipHeight;
				int bottom = sy + h0;
				if(g.clipX > sx)
					left = g.clipX;
				if(g.clipY > sy)
					top = g.clipY;
				if(clipRight < right)
					right = clipRight;
				if(clipBottom < bottom)
					bottom = clipBottom;
				Graphics gr = ((MidpGraphics)g).graphics;
				short fw = (short)(right - left);
				short fh = (short)(bottom - top);
				gr.setClip(left, top, fw, fh);
				((MidpGraphics)g).graphics.fillRect(left, top, fw, fh);
				break;
			}
		}
	}

	/**
	 * Text elements are redrawn only while visible and enabled; Actor's updateRenderProps always
	 * runs afterwards.
	 */
	public final void update()
	{
		if(visible && enabled)
			Game.invalidate(this);
		super.updateRenderProps();
	}

	/**
	 * Mode 0 goes through update so text can be invalidated first; both paths end in Actor's
	 * updateRenderProps.
	 */
	public final void updateRenderProps()
	{
		if(mode != 0)
		{
			super.updateRenderProps();
		} else
		{
			update();
		}
	}

	public final void invalidate()
	{
		if(mode != 0)
		{
			super.invalidate();
		} else
		{
			// Text mode does not call Actor's invalidate; it only rewraps multi-line text when the
			// width differs from lastWidth.
			if(enabled && lastWidth != width)
				Game.wrapText(this);
		}
	}

	/**
	 * Fields are read in record order; wrapText runs only after label, textStyle, alignment and
	 * enabled are all set, and a disabled element is then suspended.
	 */
	public final void readRecord(Canvas2 fileReader)
	{
		Game.readActor(fileReader, this);
		label = null;
		label = ((ByteBuffer)(Game.readResource((byte)8, false, false, fileReader)));
		textStyle = ((LinkState)(Game.readResource((byte)1, false, false, fileReader)));
		alignment = Game.readByte(fileReader);
		// The short is read only to move past it; its value is not kept.
		Game.readShort(fileReader);
		enabled = Game.readBoolean(fileReader);
		Game.wrapText(this);
		if(!enabled)
			Game.setSuspended(true, this);
	}

	public final void readFlags(Canvas2 fileReader)
	{
		Game.readActor(fileReader, this);
		mask = (Frame)(Game.readResource((byte)-21, true, false, fileReader));
		// Bit 0 of the flags byte sets enabled and bit 1 sets mirrored.
		byte flags = Game.readByte(fileReader);
		enabled = (flags & 1) != 0;
		mirrored = (flags & 2) != 0;
	}

	public final void readPalette(Canvas2 fileReader)
	{
		Game.readActor(fileReader, this);
		short readShort = Game.readShort(fileReader);
		// RGB565 to 8-bit components
		short[] v = new short[3];
		// RGB565 unpacking; the low bits are filled with ones so the top value reaches 255.
		// Example: 0xFFFF gives 255, 255, 255, and 0 gives 7, 3, 7.
		v[0] = (short)((readShort & 0xf800) >> 8 | 7);
		v[1] = (short)((readShort & 0x7e0) >> 3 | 3);
		v[2] = (short)((readShort & 0x1f) << 3 | 7);
		Game.copyShorts(v, this.palette);
	}

	/**
	 * With to true, track value 0 (plus base value 4 when additive) becomes the state and goes to
	 * Game.setState; with to false, baseIndex is saved to value 4 as the base for later additive
	 * steps. Ids other than 7 go to Actor.
	 */
	public final void syncState(int id, boolean to, Animation trk)
	{
		if(id == 7)
		{
			int v[];
			if(to)
			{
				v = state;
				for(int i = 0; i < 1; i++)
				{
					v[i] = trk.values[i];
					if(trk.additive != 0)
						v[i] += trk.values[4 + i];
				}

				Game.setState(v[0], this);
				return;
			}
			v = new int[] {
				baseIndex
			};
			for(int i = 0; i < 1; i++)
				trk.values[4 + i] = v[i];

			return;
		} else
		{
			super.onEvent(id, to, trk);
			return;
		}
	}

	/**
	 * Id 8 handles three colour channels: with to true, track values 0 to 2 (plus bases 4 to 6
	 * when additive) are applied; with to false, the current palette is saved into slots 4 to 6.
	 */
	public final void syncPalette(int id, boolean to, Animation trk)
	{
		switch (id) 
		{
			case 0x8:
			{
				if(to)
				{
					int vsrc[] = trk.values;

					short v[] = new short[3];
					
					// The byte cast and mask wrap each sum into 0 to 255; for example 200 + 100 =
					// 300 becomes 44.
					if (trk.additive != 0) 
					{
						 v[0] =  (short)((byte) (vsrc[0] + vsrc[4]) & 0xFF);
						 v[1] =  (short)((byte) (vsrc[1] + vsrc[5]) & 0xFF);
						 v[2] =  (short)((byte) (vsrc[2] + vsrc[6]) & 0xFF);
					} else 
					{
						 v[0] =  (short)((byte) vsrc[0] & 0xFF);
						 v[1] =  (short)((byte) vsrc[1] & 0xFF);
						 v[2] =  (short)((byte) vsrc[2] & 0xFF);
					}
					// The palette is copied and the element invalidated only when a channel
					// changed.
					boolean same = v[0] == palette[0] && v[1] == palette[1] && v[2] == palette[2];
					
					if(!same)
					{
						Game.copyShorts(v, palette);
						Game.invalidate(this);
					}
					return;
				}
				short v[] = palette;
				int red = v[0];
				int green = v[1];
				int blue = v[2];
				int trackValues[] = trk.values;
				trackValues[4] = red;
				trackValues[5] = green;
				trackValues[6] = blue;
				return;
			}

			default: 
				super.onEvent(id, to, trk);
				break;
		}
	}

	/**
	 * Only mode 3 syncs its palette; other filled-colour modes, like text and image modes, pass
	 * every event to Actor.
	 */
	public final void onEvent(int id, boolean incoming, Animation trk)
	{
		switch (mode) 
		{
			case 2: 
			{
				syncState(id, incoming, trk);
				break;
			}
			case 3: 
			{
				syncPalette(id, incoming, trk);
				break;
			}
			default: 
			{
				super.onEvent(id, incoming, trk);
			}
		}
	}
}
