/*
 * Declares an empty public class with no members.
 */
package ru.cyvobex.therminal;

public class ManagerOld {
}
