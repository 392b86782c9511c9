/*
 * Holds one immutable, serializable letter cell: its character, a packed colour, two reflection
 * flags and rotation and shear values, with accessors that unpack the colour channels.
 */
package cyvilix;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class LetterAtom implements Serializable{

	private static final long serialVersionUID = 1L;

	public final int objversion = 1;

	public final char letter;
	public final int rgba;
	public final boolean reflectx;
	public final boolean reflecty;
	public final float rotatez;
	public final float shearx;
	public final float sheary;

	public LetterAtom(
			char letter, 
			int rgba, 
			boolean reflectx,
			boolean reflecty,
			float rotatez,
			float shearx,
			float sheary){
		this.letter = letter;
		this.rgba = rgba;
		this.reflectx = reflectx;
		this.reflecty = reflecty;
		this.rotatez = rotatez;
		this.shearx = shearx;
		this.sheary = sheary;
	}

	/**
	 * Colour is packed red in the top byte, then green, blue, and alpha in the lowest byte; for
	 * example 0x11223344 gives red 0x11, green 0x22, blue 0x33 and alpha 0x44.
	 */
	public final int getAlpha(){return (0x000000FF & rgba);}

	/**
	 * The mask after the shift drops the sign bits that the arithmetic shift copies in when red is
	 * 128 or more.
	 */
	public final int getRed(){return (rgba >> 24) & 0xFF;}

	public final int getGreen(){	return (0x00FF0000 & rgba) >> 16;	}

	public final int getBlue(){	return (0x0000FF00 & rgba) >> 8;	}

	@Override
	public String toString(){return 
			""+letter+
			",V:"+objversion+
			",C:"+rgba+
			",RX:"+reflectx+
			",RY:"+reflecty+
			"RZ:"+rotatez+
			",SX:"+shearx+
			",SY:"+sheary;}

}
