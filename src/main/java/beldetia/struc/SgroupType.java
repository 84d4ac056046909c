/*
 * Lists the kinds an Sgroup reports through getSgroupType; the base class answers GENERIC.
 */
package beldetia.struc;

/**
 * Kinds of S-groups.
 */
public enum SgroupType {
    GENERIC, SUPERATOM, AMINOACID, DATA, MULTICENTER, SRU
}
