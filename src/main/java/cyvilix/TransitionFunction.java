package cyvilix;

/**
 * An interface for Cellular Automata implementations.
 */
public interface TransitionFunction {

	/**
	 * Given a location and the current grid, return the atom for that
	 * location in the next generation.
	 * 
	 * @param ca, the grid, indexed [x][y]
	 * @param x, the X location
	 * @param y, the Y location
	 * @return the new atom, or null for an empty cell
	 */
	public LetterAtom transition(LetterAtom[][] ca, int x, int y);
}
