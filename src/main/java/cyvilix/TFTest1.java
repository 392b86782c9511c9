package cyvilix;

import net.jcip.annotations.Immutable;

/**
 * An immutable transition function implementation.  Clone apparent characters
 * to new locations as long as the entire 3x3 square is not filled in.  If the
 * 3x3 square is completely filled in, set the center position to null.
 *                 
 */
@Immutable
public class TFTest1 implements TransitionFunction {

	@Override
	public LetterAtom transition(LetterAtom[][] arrayXVyH, int x, int y) {
		LetterAtom topVal = null;
		int visualCount = 0;
		for(int x0 = -1;x0<2;++x0){
			for(int y0 = -1;y0<2;++y0){
				// Adding the length before % wraps -1 to the last index, so the grid is a torus:
				// with 10 columns, x=0 reads column 9.
				int x1 = (x+x0+arrayXVyH.length)%arrayXVyH.length;
				int y1 = (y+y0+arrayXVyH[0].length)%arrayXVyH[0].length;
				if(arrayXVyH[x1][y1] != null){
					// Keeps the first occupied cell in scan order, starting at (x-1,y-1) and
					// stepping through y before x.
					if(topVal == null){
						topVal = arrayXVyH[x1][y1];
					}
					++visualCount;
				}
			}
		}
		
		// A fully occupied square empties the cell even though an atom was found.
		if(visualCount == 9) return null;
		return topVal;
	}

}
