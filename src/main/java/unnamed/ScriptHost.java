/*
 * Declares one callback, setResult, through which an int result is handed to the implementing
 * class.
 */
package unnamed;

/**
 * Marker for the class that runs UI scripts.
 */
public interface ScriptHost {
	void setResult(int value);
}
