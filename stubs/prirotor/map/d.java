/*
 * Stand-in for the alternative map library's map data (obfuscated name d; the library can't be had
 * here): what a load listener n receives. The app reads none of its members.
 */
package prirotor.map;

public final class d {
}
