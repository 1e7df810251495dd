/*
 * Stand-in for the alternative map library's load listener (obfuscated name n; the library can't be
 * had here): told when the alternative map's data is loaded, or why it failed.
 */
package prirotor.map;

public interface n {

	/** Loading the alternative map failed. */
	void a(Exception e);

	/** The alternative map's data is loaded. */
	void a(d mapData);
}
