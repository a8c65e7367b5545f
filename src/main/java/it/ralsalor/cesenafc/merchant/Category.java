/*
 * Holds a category name, exposed only through its getter.
 */
package it.ralsalor.cesenafc.merchant;

public class Category {

    private String name;

    public String getName() {
        return name;
    }
}
