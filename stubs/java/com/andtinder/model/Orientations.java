// Stand-in for AndTinder's Orientations (com.andtinder.model), which no registry serves, in the form the
// app calls: the way cards lie in the stack. Ordered (cards stacked straight) is the only one it uses.
package com.andtinder.model;

public class Orientations {

	public enum Orientation {
		Ordered
	}
}
