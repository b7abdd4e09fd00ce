/*
 * Three link kinds, URL, EMAIL and WWW, as enum constants.
 */
package linkify;

public enum LinkType {
    URL, EMAIL, WWW
}
