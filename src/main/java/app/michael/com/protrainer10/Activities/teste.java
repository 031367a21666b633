/*
 * Declares an empty public class with no members.
 */
package app.michael.com.protrainer10.Activities;

public class teste {
}
