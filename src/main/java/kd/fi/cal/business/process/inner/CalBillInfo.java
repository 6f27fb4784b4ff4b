/*
 * Holds the entity metadata looked up by a bill number and a fixed entry key, both resolved once
 * in the constructor and exposed through getters.
 */
package kd.fi.cal.business.process.inner;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class CalBillInfo {
    private MainEntityType type;
    private String entrykey;

    public CalBillInfo(String number) {
        this.type = EntityMetadataCache.getDataEntityType(number);
        this.entrykey = getEntryKey();
    }

    public MainEntityType getType() {
        return type;
    }

    public String getEntrykey() {
        return entrykey;
    }
    private String getEntryKey(){
        return "entry";
    }



}
