/*
 * Declares a class with an empty constructor and no state.
 */
package main.window;

public class Controller{

	public Controller() {

	}

}
