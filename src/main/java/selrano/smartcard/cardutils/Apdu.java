package selrano.smartcard.cardutils;

/**
 * Command APDU whose header, data and Le can be changed (e.g. by secure messaging).
 */
public class Apdu {
	private int cla;
	private int ins;
	private int p1;
	private int p2;
	private byte[] data;
	private int le;
	private boolean sendLe;

	public Apdu(int cla, int ins, int p1, int p2) {
		setCla(cla);
		this.ins = ins & 0xFF;
		this.p1 = p1 & 0xFF;
		this.p2 = p2 & 0xFF;
	}

	public Apdu(Apdu apdu) {
		this(apdu.cla, apdu.ins, apdu.p1, apdu.p2);
		this.data = apdu.data != null ? apdu.data.clone() : null;
		this.le = apdu.le;
		this.sendLe = apdu.sendLe;
	}

	public int getCla() {
		return cla;
	}

	public void setCla(int cla) {
		this.cla = cla & 0xFF;
	}

	public int getIns() {
		return ins;
	}

	public int getP1() {
		return p1;
	}

	public int getP2() {
		return p2;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @return Le, 0 stands for the maximum (256)
	 */
	public int getLe() {
		return le;
	}

	/**
	 * Sets Le and marks it to be sent; a negative value is taken as an unsigned byte.
	 */
	public void setLe(int le) {
		this.le = le < 0 ? le & 0xFF : le;
		this.sendLe = true;
	}

	public boolean isSendLe() {
		return sendLe;
	}
}
