package cyvilix;

import java.util.HashMap;

import net.jcip.annotations.Immutable;

/**
 * A transition function implementation.  Average the letters (each letter
 * counted at most four times) and the RGBA color values within the 3x3 square,
 * xoring the letter with the x,y location. Empty cells add 50 to the alpha sum,
 * channel values below 64 are inverted. Returns null if all nine cells counted.
 *                 
 */
@Immutable
public class TFTest2 implements TransitionFunction {

	@Override
	public LetterAtom transition(LetterAtom[][] arrayXVyH, int x, int y) {
		LetterAtom topVal = null;
		HashMap<Character,Integer> map = new HashMap<Character,Integer>(); 
		// charVal is a char, so the sum wraps past 65535 before it is averaged.
		char charVal = 0;
		int r=0,g=0,b=0,a=0;
		
		boolean rx = false;
		boolean ry = false;
		float rz = 0;
		float sx = 0;
		float sy = 0;
		
		int visualCount = 0;
		
		// The x test excludes the midpoint while the y test includes it.
		rx = x>arrayXVyH.length/2;
		ry = y>=arrayXVyH[0].length/2;
		
		for(int x0 = -1;x0<2;++x0){
			for(int y0 = -1;y0<2;++y0){
				int x1 = (x+x0+arrayXVyH.length)%arrayXVyH.length;
				int y1 = (y+y0+arrayXVyH[0].length)%arrayXVyH[0].length;
				if(arrayXVyH[x1][y1] != null){
					Integer tmp=map.get(arrayXVyH[x1][y1].letter); 
					// A fifth or later copy of a letter is skipped entirely and does not add to
					// visualCount.
					if(tmp==null || tmp<4){
						int counter = (tmp==null?1:tmp+1);
						map.put(arrayXVyH[x1][y1].letter,counter);
						
						charVal += arrayXVyH[x1][y1].letter;
						r += arrayXVyH[x1][y1].getRed();
						g += arrayXVyH[x1][y1].getGreen();
						b += arrayXVyH[x1][y1].getBlue();
						a += arrayXVyH[x1][y1].getAlpha();
						++visualCount;
					}
				}
				else a+=50;
			}
		}
		if(visualCount>0){
			// Masking with 0x7f keeps the new letter in 0 to 127.
			char newVal = (char)(0x7f & ((charVal/visualCount)^x^y));
			r/=visualCount;
			g/=visualCount;
			b/=visualCount;
			a = a/9;
			// Flipping a value below 64 lands it in 192 to 255: 10 becomes 245.
			if(r<64) r^=0xff;
			if(g<64) g^=0xff;
			if(b<64) b^=0xff;
			if(a<64) a^=0xff;
			int rgba = (r<<24)|(g<<16)|(b<<8)|a;
			topVal = new LetterAtom(newVal,rgba,rx,ry,rz,sx,sy);
		}
		
		
		// Because of the four-per-letter cap, visualCount can stay below 9 even when all nine
		// cells are occupied.
		if(visualCount == 9) return null;
		return topVal;
	}

}
