/*
 * Declares an empty, abstract, raw Iterable visible only inside the linkify package.
 */
package linkify;

abstract class MatchList implements Iterable {}
