package com.melvatro.pdf.parser.obj;

import com.melvatro.pdf.parser.ObjectStore;

/**
 * One row of a store's object table: the number and generation in the store, whether the entry
 * is in use, and the number the object gets in the written file.
 */
public class PdfObjectId implements PdfIndirectObject, PdfEntity {

    public int number;
    public int generation;
    /**
     * Zero until renumber is called; a reference whose target keeps 0 here is written as null.
     */
    public int newNumber;
    public int newGeneration;
    public boolean used;
    /**
     * The store that number and generation belong to; references load their target's object
     * through it.
     */
    public ObjectStore store;

    public PdfObjectId(int number, int generation, ObjectStore store) {
        this.number = number;
        this.generation = generation;
        this.store = store;
    }

    public void renumber(int newNumber, int newGeneration) {
        this.newNumber = newNumber;
        this.newGeneration = newGeneration;
    }

    /**
     * The output form "n g", as the trailer and references need it.
     */
    @Override
    public String toString() {
        return newNumber + " " + newGeneration;
    }
}
