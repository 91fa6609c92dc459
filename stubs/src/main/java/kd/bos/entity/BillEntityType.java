package kd.bos.entity;

/** Stand-in for the host platform's bill metadata: an entity with a bill-type parameter form. */
public class BillEntityType extends MainEntityType {
    private final String billTypePara;

    public BillEntityType(String name, String billTypePara) {
        super(name);
        this.billTypePara = billTypePara;
    }

    public String getBillTypePara() {
        return billTypePara;
    }
}
