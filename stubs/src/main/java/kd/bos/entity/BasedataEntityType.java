/* Stand-in for the Kingdee Cosmic platform, written from this project's calls. */
package kd.bos.entity;

/** The type of a basedata entity (number, name, status). */
public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
