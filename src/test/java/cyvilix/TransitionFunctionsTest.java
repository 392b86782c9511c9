/*
 * Checks three transition functions by building small grids by hand, indexed as grid[x][y], and
 * asking each function for the next atom at one cell. TFTest1 and TFTest2 can empty a cell by
 * returning null. Neighbours are found with wrap-around at the grid edges.
 */
package cyvilix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TransitionFunctionsTest
{
	private static LetterAtom atom( char letter, int rgba )
	{
		// An atom with no reflection, rotation or shear, so that only letter and colour matter to
		// the first two tests.
		return new LetterAtom( letter, rgba, false, false, 0f, 0f, 0f );
	}

	@Test
	void tfTest1EmptiesFullSquareCentreAndCopiesFirstLetterMet()
	{
		// Fills only the 3x3 block from 1 to 3 on each axis, so the centre (2,2) has all eight
		// neighbours.
		LetterAtom[][] grid = new LetterAtom[5][5];
		for( int x=1 ; x < 4 ; x++ )
			for( int y=1 ; y < 4 ; y++ )
				grid[x][y] = atom( (char)( 'A' + x * 3 + y ), -1 );
		TFTest1 tf = new TFTest1();
		assertNull( tf.transition( grid, 2, 2 ) );
		// The same instance is expected, so the neighbour's atom is reused rather than rebuilt.
		assertSame( grid[1][1], tf.transition( grid, 0, 1 ) );

		LetterAtom[][] corner = new LetterAtom[5][5];
		corner[4][4] = atom( 'Z', -1 );
		// On a 5x5 grid the neighbour (-1,-1) of (0,0) wraps to (4,4).
		assertSame( corner[4][4], tf.transition( corner, 0, 0 ) ); // wraps
	}

	@Test
	void tfTest2AveragesWithInversionAndEmptiesNineCounted()
	{
		LetterAtom[][] grid = new LetterAtom[4][4];
		// Packs red 200, green 100, blue 10 and alpha 255 from the highest byte down.
		grid[1][1] = atom( 'A', 200 << 24 | 100 << 16 | 10 << 8 | 255 );
		LetterAtom next = new TFTest2().transition( grid, 2, 1 );
		assertEquals( 'A' ^ 2 ^ 1, next.letter );
		// Blue is inverted, 10^0xff = 245, and alpha is averaged over nine cells with each empty
		// one counting 50: (255+400)/9 = 72.
		assertArrayEquals( new int[]{ 200, 100, 10 ^ 0xff, ( 255 + 8 * 50 ) / 9 },
			new int[]{ next.getRed(), next.getGreen(), next.getBlue(), next.getAlpha() } );

		LetterAtom[][] full = new LetterAtom[3][3];
		for( int i=0 ; i < 9 ; i++ )
			full[i % 3][i / 3] = atom( (char)( 'a' + i ), -1 );
		assertNull( new TFTest2().transition( full, 1, 1 ) );
	}

	@Test
	void tfTest3XorsAndWrapsRotationAndShear()
	{
		LetterAtom[][] grid = new LetterAtom[3][3];
		grid[0][0] = new LetterAtom( 'A', 0x0F, true, false, 300f, -30f, 10f );
		grid[1][0] = new LetterAtom( (char)3, 0xF0, true, true, 100f, 0f, 20f );
		LetterAtom next = new TFTest3().transition( grid, 1, 1 );
		// Every field comes from both neighbours. Letters and colours are xored, 0x0F^0xF0 = 0xFF,
		// and so are the reflections. Angles are summed and wrapped, so 300+100 = 400 gives 40 and
		// -30+0 gives 330.
		assertEquals( 'A' ^ 3, next.letter );
		assertEquals( 0xFF, next.rgba );
		assertFalse( next.reflectx );
		assertTrue( next.reflecty );
		assertEquals( 40f, next.rotatez );
		assertEquals( 330f, next.shearx );
		assertEquals( 30f, next.sheary );
	}
}
