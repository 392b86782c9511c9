package cyvilix;

import net.jcip.annotations.Immutable;

/**
 * 
 *	A transition function implementation.  XOR the letters, colors and
 *	reflection flags of the atoms within the 3x3 square, and sum their rotation
 *	and shear values, wrapped into the range 0 to 360.
 *
 */
@Immutable
public class TFTest3 implements TransitionFunction {

	@Override
	public LetterAtom transition(LetterAtom[][] arrayXVyH, int x, int y) {
		LetterAtom topVal = null;
		char charXor = 0;
		int rgbaXor = 0;
		boolean rx = false;
		boolean ry = false;
		float rz = 0;
		float sx = 0;
		float sy = 0;
		
		int visualCount = 0;
		
		for(int x0 = -1;x0<2;++x0){
			for(int y0 = -1;y0<2;++y0){
				int x1 = (x+x0+arrayXVyH.length)%arrayXVyH.length;
				int y1 = (y+y0+arrayXVyH[0].length)%arrayXVyH[0].length;
				if(arrayXVyH[x1][y1] != null){
					++visualCount;
					
					charXor = (char) (charXor^arrayXVyH[x1][y1].letter);
					rgbaXor = rgbaXor ^ arrayXVyH[x1][y1].rgba;
					// This is an XOR of booleans, so rx ends true when an odd number of the
					// neighbours reflect in x.
					rx = (rx&&!arrayXVyH[x1][y1].reflectx)||
						(arrayXVyH[x1][y1].reflectx&&!rx);
					ry = (ry&&!arrayXVyH[x1][y1].reflecty)||
						(arrayXVyH[x1][y1].reflecty&&!ry);
					rz += arrayXVyH[x1][y1].rotatez;
					sx += arrayXVyH[x1][y1].shearx;
					sy += arrayXVyH[x1][y1].sheary;
				}
			}
		}
		// With no occupied neighbours the cell stays empty. Unlike TFTest1, a full square does not
		// clear it.
		if(visualCount > 0){
			// Wraps by whole turns; 360 itself is kept. -30 becomes 330 and 725 becomes 5.
			while(rz<0.0){
				rz+=360.0f;
			}
			while(rz>360.0){
				rz-=360.0f;
			}
			while(sx<0.0){
				sx+=360.0f;
			}
			while(sx>360.0){
				sx-=360.0f;
			}
			while(sy<0.0){
				sy+=360.0f;
			}
			while(sy>360.0){
				sy-=360.0f;
			}
			topVal = new LetterAtom(charXor,rgbaXor,rx,ry,rz,sx,sy);
		}
		
		return topVal;
	}

}
