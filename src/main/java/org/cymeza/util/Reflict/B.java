/*
 * Subclass of A that adds one private method printing "b" to standard output.
 */
package org.cymeza.util.Reflict;

class B extends A{
private void printlnB(){
	System.out.println("b");
}
}
