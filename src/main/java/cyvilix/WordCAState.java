/*
 * Holds one generation of the letter grid, indexed [x][y], together with its generation number.
 * Column arrays are copied on the way in and on the way out, so callers cannot change the stored
 * grid. It also renders the grid as text, either per cell plus a picture or as the picture alone.
 */
package cyvilix;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class WordCAState implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * SenderRecver compares each received object's objversion against this value and rejects a
	 * mismatch.
	 */
	public static final int classversion = 1;
	public final int objversion = 1;
	
	private final LetterAtom[][] XthenY; // indexed [x][y]
	
	public final long generation;
	
	/**
	 * Only the column arrays are copied; the LetterAtom objects are shared, and LetterAtom is
	 * immutable.
	 */
	public WordCAState(LetterAtom[][] current, long gen){
		LetterAtom[][] tmpy = new LetterAtom[current.length][];
		for(int i=0;i<current.length;++i){
			tmpy[i] = current[i].clone();
		}
		XthenY = tmpy;
		generation = gen;
	}
	
	@Override
	public WordCAState clone(){
		return new WordCAState(XthenY,generation);
	}
	
	public LetterAtom[][] clone2DArray(){
		LetterAtom[][] tmpy = new LetterAtom[XthenY.length][];
		for(int i=0;i<XthenY.length;++i){
			tmpy[i] = XthenY[i].clone();
		}
		return tmpy;
	}
	
	@Override
	public String toString(){
		String ret = "V:"+objversion+",G:"+generation+"\n";
		String gfx = "V:"+objversion+",G:"+generation+"\tPICTURE\n";
		// y is the outer loop and x the inner one, so each printed line is one grid row with x
		// running across it, and a null cell shows as a space.
		for(int y=0;y<XthenY[0].length;++y){
			for(int x=0;x<XthenY.length;++x){
				ret += "\t["+x+"]["+y+"] = "+(XthenY[x][y]==null?"NULL":XthenY[x][y].toString())+"\n";
				gfx += (XthenY[x][y]==null?" ":XthenY[x][y].letter);
			}
			gfx += "\n";
		}
		return ret+gfx;
	}

	public String toShortString(){
		String gfx = "V:"+objversion+",G:"+generation+"\tPICTURE\n";
		for(int y=0;y<XthenY[0].length;++y){
			for(int x=0;x<XthenY.length;++x){
				gfx += (XthenY[x][y]==null?" ":XthenY[x][y].letter);
			}
			gfx += "\n";
		}
		return gfx;
	}
}
