/*
 * Declares a class with one private method that prints its string argument.
 */
package org.cymeza.util.Reflict;

class A {
 private void printlnA(String s){
     System.out.println(s);
}
}
