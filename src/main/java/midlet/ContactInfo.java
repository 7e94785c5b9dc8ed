/*
 * Plain holder of six byte flags, two short codes and six strings, with no behaviour of its own.
 */
package midlet;

public final class ContactInfo {

    public byte flagA;
    public byte flagB;
    public byte flagC;
    public byte flagD;
    public byte flagE;
    public byte flagF;
    public short codeG;
    public short codeH;
    public String nameI;
    public String nameJ;
    public String nameK;
    public String nameL;
    public String nameM;
    public String nameN;
}
