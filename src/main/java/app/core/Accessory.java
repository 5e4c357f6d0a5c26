/*
 * Models one accessory: identity fields (address, number, name, category, mode), a fixed-size
 * array of OutputSlot entries, and an optional byte block held for image transfer. Each slot has
 * its own address, on/off state, setting and delay. Slots are reached either by index, with range
 * and null guards that return a fallback, or by address through linear scans. setStateForAddress
 * records the last address it touched, and the selected-delay methods then act on that slot. The
 * notify and image methods pass the object to the session from TcsManager.getSession() and do
 * nothing when there is none, while encode packs the fields into a byte record ending in a
 * checksum.
 */
package app.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Represents an accessory (like a turnout, signal, light, etc.) in the
 * model railroad control system. An accessory may have multiple
 * output slots, each controlling a specific hardware address and a setting (such
 * as straight, left, right, etc.). Some accessories support decoder commands
 * (sending data blocks), and all accessories can be turned on or off.
 *
 * Accessories are serializable for persistence and may notify a network session
 * about state changes, configuration updates, or decoder commands.
 */
public class Accessory implements Serializable, Comparable<Accessory> {

	/**
	 * States that an {@link OutputSlot} can be in.
	 */
	public static enum Setting {

		/**
		 * No setting defined.
		 */
		NONE(0x00),

		/**
		 * Straight position for a turnout.
		 */
		STRAIGHT(0x01),

		/**
		 * Left turn position.
		 */
		LEFT(0x02),

		/**
		 * Right turn position.
		 */
		RIGHT(0x03),

		/**
		 * Both outputs on, turn left.
		 */
		BOTH_ON_LEFT(0x04),

		/**
		 * Both outputs on, turn right.
		 */
		BOTH_ON_RIGHT(0x05),

		/**
		 * Both outputs off, turn left.
		 */
		BOTH_OFF_LEFT(0x06),

		/**
		 * Both outputs off, turn right.
		 */
		BOTH_OFF_RIGHT(0x07),

		/**
		 * Cross X position.
		 */
		CROSS_X(0x08),

		/**
		 * Cross V position.
		 */
		CROSS_V(0x09),

		/**
		 * Cross position.
		 */
		CROSS(0x0A);

		/**
		 * The internal code of the setting.
		 */
		private int code;

		/**
		 * Constructs a setting with a specific code.
		 *
		 * @param code integer code of the setting.
		 */
		Setting(int code) {
			this.code = code;
		}

		/**
		 * @return the byte code of the setting.
		 */
		public byte getByteCode() {
			// Every Setting code is below 0x80, so the byte cast keeps the same value that getCode
			// returns.
			return (byte) this.code;
		}

		/**
		 * @return the integer code of the setting.
		 */
		public int getCode() {
			return this.code;
		}
	}

	/**
	 * Categories for accessories.
	 */
	public static enum Category {

		/**
		 * No category defined.
		 */
		NONE(0x00),

		/**
		 * Lighting category.
		 */
		LIGHT(0x01),

		/**
		 * House category.
		 */
		HOUSE(0x02),

		/**
		 * Turnout category.
		 */
		TURNOUT(0x03),

		/**
		 * Signal category.
		 */
		SIGNAL(0x04),

		/**
		 * Other category.
		 */
		OTHER(0x05);

		/**
		 * The internal code of the category.
		 */
		private int code;

		/**
		 * Constructs a category with a specific code.
		 *
		 * @param code integer code of the category.
		 */
		Category(int code) {
			this.code = code;
		}

		/**
		 * @return the byte code of the category.
		 */
		public byte getByteCode() {
			return (byte) this.code;
		}

		/**
		 * @return the integer code of the category.
		 */
		public int getCode() {
			return this.code;
		}
	}

	/**
	 * Modes for accessories.
	 */
	public static enum Mode {

		/**
		 * No mode defined.
		 */
		NONE(0x00),

		/**
		 * ON/OFF switching.
		 */
		ON_OFF(0x01),

		/**
		 * Button control.
		 */
		BUTTON(0x02),

		/**
		 * Timed button control.
		 */
		TIMED_BUTTON(0x03),

		/**
		 * Turnout control.
		 */
		TURNOUT(0x04),

		/**
		 * House control.
		 */
		HOUSE(0x05),

		/**
		 * SW4 ON/OFF.
		 */
		SW4_ON_OFF(0x11),

		/**
		 * SW4 Button.
		 */
		SW4_BUTTON(0x12),

		/**
		 * SW4 Timed Button.
		 */
		SW4_TIMED_BUTTON(0x13),

		/**
		 * SW4 House.
		 */
		SW4_HOUSE(0x15);

		/**
		 * The internal code of the mode.
		 */
		private int code;

		/**
		 * Constructs a mode with a specific code.
		 *
		 * @param code integer code of the mode.
		 */
		Mode(int code) {
			this.code = code;
		}

		/**
		 * @return the byte code of the mode.
		 */
		public byte getByteCode() {
			return (byte) this.code;
		}

		/**
		 * @return the integer code of the mode.
		 */
		public int getCode() {
			return this.code;
		}
	}

	/**
	 * Boxed, so setState(null) can store null; isOn unboxes it and would then throw
	 * NullPointerException.
	 */
	private Boolean state; // ON/OFF state of the accessory.
	/**
	 * Declared transient, so Java serialization skips it and a deserialized accessory has null
	 * here; the copy constructor also does not carry it over.
	 */
	private transient Object userData; // User-defined data associated with this accessory.
	private Category category;
	private Mode mode;
	/**
	 * Image bytes exchanged with the station through sendImage, appendData, requestRange and
	 * deleteImage; null means no image, and sendImage relies on that.
	 */
	private byte[] data;
	/**
	 * Sized by outputCount; the String constructor never allocates it, so it stays null there and
	 * every index-based getter must check outputCount before touching it.
	 */
	private OutputSlot[] outputs;
	private int address; // Address of the accessory.
	private int outputCount;
	private int number; // Number of the accessory.
	private String name;
	/**
	 * Slot address last passed to setStateForAddress; getSelectedDelay and setSelectedDelay look
	 * slots up by it. It starts at 0, which also matches any slot whose address was never
	 * configured.
	 */
	private int selectedAddress;

	/**
	 * An output slot of an accessory.
	 */
	public static class OutputSlot implements Serializable {
		private Boolean state; // ON/OFF state of the slot.
		private Setting setting;
		private int address; // Address of the slot.
		/**
		 * Read and written only through the accessory's selected-delay methods and the copy
		 * constructor; configureOutput resets it to 0.
		 */
		private int delay;

		/**
		 * Constructs the slot.
		 */
		public OutputSlot() {
			this.address = 0;
			this.state = false;
			this.setting = Setting.NONE;
			this.delay = 0;
		}

		/**
		 * @return the current state.
		 */
		public Boolean getState() {
			return (this.state);
		}

		/**
		 * @return the current address.
		 */
		public int getAddress() {
			return (this.address);
		}

		/**
		 * @return the current setting.
		 */
		public Setting getSetting() {
			return (this.setting);
		}

		/**
		 * @return the current setting as a code.
		 */
		public int getSettingCode() {
			return (this.setting.getCode());
		}

		/**
		 * @return the current delay.
		 */
		public int getDelay() {
			return (this.delay);
		}

		/**
		 * Sets the delay.
		 *
		 * @param delay new delay.
		 */
		public void setDelay(int delay) {
			this.delay = delay;
		}

		/**
		 * Sets the address.
		 *
		 * @param address new address.
		 */
		public void setAddress(int address) {
			this.address = address;
		}

		/**
		 * Sets the new state of the slot.
		 *
		 * @param state new state.
		 */
		public void setState(Boolean state) {
			this.state = state;
		}

		/**
		 * Sets the new setting of the slot by code.
		 *
		 * @param code new setting code.
		 */
		public void setSettingByCode(int code) {
			// Scans all settings without stopping, and since codes are unique at most one matches.
			// An unknown code leaves the previous setting unchanged, e.g. code 0x0B keeps whatever
			// was set before.
			for (Setting s : Setting.values()) {
				if (s.getCode() == code) {
					this.setting = s;
				}
			}
		}
	}

	/**
	 * Creates a new accessory from a duplicate
	 *
	 * @param original instance to duplicate.
	 */
	public Accessory(Accessory original) {
		// Runtime state, user data, image bytes and selection are reset rather than copied, so the
		// duplicate starts with no image and with the accessory off.
		this.state = false;
		this.userData = null;
		this.data = null;
		this.selectedAddress = 0;
		this.setAddress(original.address);
		this.setName(original.name);
		this.setNumber(original.number);
		this.setCategory(original.category);
		// setOutputCount already fills the array with fresh slots; the loop below replaces them
		// with slots built from the original's values.
		this.setOutputCount(original.outputCount);
		this.setMode(original.mode);
		this.outputs = new OutputSlot[original.outputCount];
		// Assumes original.outputs holds outputCount non-null slots. Each field goes into a new
		// OutputSlot, so later changes to the duplicate's slots leave the original's alone; the
		// Setting is an enum constant and is simply shared.
		for (int i = 0; i < original.outputCount; i++) {
			this.outputs[i] = new OutputSlot();
			this.outputs[i].state = original.outputs[i].state;
			this.outputs[i].address = original.outputs[i].address;
			this.outputs[i].setting = original.outputs[i].setting;
			this.outputs[i].delay = original.outputs[i].delay;
		}
	}

	/**
	 * Creates a new accessory.
	 *
	 * @param address accessory address.
	 * @param name accessory name.
	 * @param number accessory number.
	 * @param category the category.
	 * @param mode the mode.
	 * @param outputCount the number of outputs.
	 */
	public Accessory(int address, String name, int number, Category category, int mode, int outputCount) {
		this.state = false;
		this.userData = null;
		this.data = null;
		this.selectedAddress = 0;
		this.setName(name);
		this.setNumber(number);
		this.category = category;
		// The array made here is replaced by another fresh one of the same size at the end of the
		// constructor, so either way the accessory ends with outputCount default slots.
		this.setOutputCount(outputCount);
		this.setAddress(address);
		// setModeByCode falls back to NONE for an unknown code; assignMode then runs the same
		// lookup again, so the result is the code's Mode or NONE.
		this.setModeByCode(mode);
		this.assignMode(mode);
		this.outputs = new OutputSlot[outputCount];
		for (int i = 0; i < outputCount; i++) {
			this.outputs[i] = new OutputSlot();
		}
	}

	/**
	 * Creates an empty accessory.
	 *
	 * @param name accessory name.
	 * @param address accessory address.
	 * @param number accessory number.
	 * @param category category code.
	 */
	public Accessory(String name, int address, int number, int category) {
		// Leaves outputCount at 0 and outputs and mode null; the index getters still return their
		// fallbacks because idx >= 0 exits before any array access, and getModeCode and
		// getModeByte report 0 for the null mode.
		this.state = false;
		this.userData = null;
		this.data = null;
		this.selectedAddress = 0;
		this.setName(name);
		this.setNumber(number);
		// An unmatched code leaves category null, and getCategoryByte and encode require a
		// non-null category.
		this.setCategoryByCode(category);
		this.setAddress(address);
	}

	/**
	 * Assigns the mode to the accessory
	 *
	 * @param mode mode code.
	 */
	private void assignMode(int mode) {
		// Loops over every Mode; an unmatched code leaves the field as it was.
		for (Mode val : Mode.values()) {
			if (val.getCode() == mode) {
				this.mode = val;
			}
		}
	}

	/**
	 * Sets the name, number and category.
	 *
	 * @param name accessory name.
	 * @param number accessory number.
	 * @param category category code.
	 */
	public void initialize(String name, int number, byte category) {
		// Touches neither address, mode nor outputs; the category follows setCategoryByCode, which
		// keeps the old value on an unknown code.
		this.setName(name);
		this.setNumber(number);
		this.setCategoryByCode(category);
	}

	/**
	 * Compares this accessory with another based on their numbers.
	 *
	 * @param o the accessory to compare with.
	 * @return integer result of comparison.
	 */
	@Override
	public int compareTo(Accessory o) {
		// Orders accessories by ascending number: numbers 3 and 7 give -4, so 3 sorts first.
		// Address, which equals uses, plays no part, so two accessories can compare as 0 without
		// being equal.
		return this.number - o.number; // Compares based on the number field.
	}

	/**
	 * Checks if two accessories are equal based on their addresses.
	 *
	 * @param o the object to compare.
	 * @return true if the accessories are equal; false otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return (false);
		}
		if (o instanceof Accessory) {
			// Equality is by address only; name, number and slots are ignored.
			return (this.address == ((Accessory) o).address);
		} else {
			return (false);
		}
	}

	public int getAddress() {
		return this.address;
	}

	/**
	 * Returns -1 for an index outside 0..outputCount-1 or for a null slot; the outputCount check
	 * comes first, so an accessory without an outputs array never indexes it.
	 */
	public int getAddressAt(int idx) {
		if (idx >= this.outputCount) {
			return (-1);
		}
        if (idx < 0) {
            return (-1);
        }
		if (this.outputs[idx] == null) {
			return (-1);
		}
		return (this.outputs[idx].getAddress());
	}

	/**
	 * @return the address of the accessory.
	 */
	public int getAddressValue() {
		return (this.address);
	}

	public byte getCategoryByte() {
		return this.category.getByteCode();
	}

	public Category getCategory() {
		return this.category;
	}

	public byte[] getData() {
		return this.data;
	}

	public int getNumber() {
		return this.number;
	}

	public int getOutputCount() {
		return (this.outputCount);
	}

	/**
	 * Returns the delay of the first slot whose address equals selectedAddress, or 0 when none
	 * matches. Unlike the address-based getters, it does not skip null slots.
	 */
	public int getSelectedDelay() {
		for (int i = 0; i < this.outputCount; i++) {
			if (this.outputs[i].getAddress() == this.selectedAddress) {
				return (this.outputs[i].getDelay());
			}
		}
		return (0);
	}

	/**
	 * @return the current state of the accessory.
	 */
	public Boolean getState() {
		return this.state;
	}

	/**
	 * Retrieves the state of the output slot at the supplied index.
	 *
	 * @param idx index of the slot.
	 * @return the state of this slot.
	 */
	public Boolean getStateAt(int idx) {
		// Uses the same guards as getAddressAt with false as the fallback, so an invalid index
		// reads the same as a slot that is off.
		if (idx >= this.outputCount) {
			return false;
		}
        if (idx < 0) {
            return false;
        }
		if (this.outputs[idx] == null) {
			return false;
		}
		return this.outputs[idx].getState();
	}

	/**
	 * @param addr address of the slot.
	 * @return the current state of the slot with the given address.
	 */
	public Boolean getStateForAddress(int addr) {
		// The first slot with a matching address wins; an unknown address reads as false.
		for (int i = 0; i < this.outputCount; i++) {
			if (this.outputs[i] != null) {
				if (this.outputs[i].getAddress() == addr) {
					return (this.outputs[i].getState());
				}
			}
		}
		return false;
	}

	/**
	 * @return the mode code, or 0 if no mode is set.
	 */
	public int getModeCode() {
		// mode is null for accessories built by the String constructor, hence the check.
		if (this.mode == null) {
			return (0);
		}
		return this.mode.getCode();
	}

	/**
	 * @return the current mode for the accessory.
	 */
	public Mode getMode() {
		return this.mode;
	}

	/**
	 * @return the mode as a byte, or 0 if no mode is set.
	 */
	public byte getModeByte() {
		if (this.mode == null) {
			return (0);
		}
		return this.mode.getByteCode();
	}

	/**
	 * @return the current enumeration setting for this slot.
	 */
	public Setting getSettingAt(int idx) {
		// Same guards as getAddressAt, with NONE as the fallback.
		if (idx >= this.outputCount) {
			return Setting.NONE;
		}
        if (idx < 0) {
            return Setting.NONE;
        }
		if (this.outputs[idx] == null) {
			return Setting.NONE;
		}
		return this.outputs[idx].getSetting();
	}

	/**
	 * Retrieves the setting code of the slot at the supplied index.
	 *
	 * @param idx index of the slot.
	 * @return the setting code for this slot.
	 */
	public int getSettingCodeAt(int idx) {
		// Returns -1 for an invalid index, while getSettingCodeForAddress returns 0, the NONE
		// code, for an unknown address; the two fallbacks differ.
		if (idx >= this.outputCount) {
			return -1;
		}
        if (idx < 0) {
            return -1;
        }
		if (this.outputs[idx] == null) {
			return -1;
		}
		return this.outputs[idx].getSettingCode();
	}

	/**
	 * Retrieves the setting code of the slot with the supplied address.
	 *
	 * @param addr address of the slot.
	 * @return the setting code for this slot.
	 */
	public int getSettingCodeForAddress(int addr) {
		for (int i = 0; i < this.outputCount; i++) {
			if (this.outputs[i] != null) {
				if (this.outputs[i].getAddress() == addr) {
					return (this.outputs[i].getSettingCode());
				}
			}
		}
		return (0);
	}

	/**
	 * @return the user data for the accessory.
	 */
	public Object getUserData() {
		return this.userData;
	}

	/**
	 * @return true if this accessory is turned on; false otherwise.
	 */
	public boolean isOn() {
		// Unboxes the Boolean state field.
		return (this.state);
	}

	/**
	 * Notifies the session about a state change for this accessory.
	 *
	 * @param s state change value.
	 */
	public void notifyStateChange(int s) {
		// The session is looked up on every call; this method changes no field here, so without a
		// session the change goes nowhere.
		TcsProtocol session = TcsManager.getSession();

		if (session != null) {
			// Send the state change to the accessory using the appropriate session method.
			session.sendAccControl(this, s);
		}
	}

	/**
	 * Notifies the session that a new accessory was added.
	 */
	public void notifyAdded() {
		TcsProtocol session = TcsManager.getSession();

		if (session != null) {
			session.sendAccAdd(this);
		}
	}

	/**
	 * Notifies the session that an existing accessory was deleted.
	 */
	public void notifyDeleted() {
		TcsProtocol session = TcsManager.getSession();

		if (session != null) {
			session.sendAccRemove(this);
		}
	}

	/**
	 * Notifies the session that an accessory was saved.
	 */
	public void notifySaved() {
		TcsProtocol session = TcsManager.getSession();

		if (session != null) {
			session.sendAccSave(this);
		}
	}

	/**
	 * @return the name of the accessory.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sends the accessory's image to the station.
	 *
	 * @param offset the first byte to send.
	 * @param total the image length.
	 * @return 0 if successful; -1 if there is no data.
	 */
	public int sendImage(int offset, int total) {
		// With no image the method returns -1 before any session lookup; with data but no session
		// it still returns 0 even though nothing is sent.
		if (this.data == null) {
			return (-1);
		}
		TcsProtocol session = TcsManager.getSession();

		if (session != null) {
			// Send the image to the station.
			session.sendAccImageAdd(this, offset, total);
		}
		return (0);
	}

	/**
	 * Requests a refresh of the accessory status with the session.
	 */
	public void notifyRefresh() {
		TcsProtocol session = TcsManager.getSession();

		if (session != null) {
			session.sendAccState(this);
		}
	}

	/**
	 * Deletes the image on the station, or only here.
	 *
	 * @param onStation true if the station should delete it; false to clear it here.
	 */
	public void deleteImage(boolean onStation) {
		TcsProtocol session = TcsManager.getSession();

		// Local bytes are cleared only when there is no session or onStation is false; a station
		// delete sends the request and leaves data as it is.
		if ((session == null) || (!onStation)) {
			this.data = null;
		} else {
			session.sendAccImageDel(this);
		}
	}

	/**
	 * Sets the decoder data for the decoder command.
	 *
	 * @param data decoder data bytes.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Appends data to the decoder command without overwriting existing data but with an extended range.
	 *
	 * @param chunk the additional data to be appended.
	 * @param offset the position at which the new data is written.
	 * @param length the number of bytes to append.
	 */
	public void appendData(byte[] chunk, int offset, int length) {
		int len;

		// len is the current length only when extending, that is, when data exists and offset is
		// not 0; otherwise the array is rebuilt with exactly length bytes. The loop then writes
		// chunk from index 0 into data[offset .. len+length), which needs chunk to hold
		// len+length-offset bytes, or else data becomes null. Example: 4 existing bytes, offset 4
		// and length 3 grow data to 7 bytes and copy chunk[0..2] into positions 4..6; offset 0
		// with length 5 replaces data with chunk[0..4].
		if (this.data != null && offset != 0) {
			len = this.data.length;
		} else {
			len = 0;
		}
		if (offset == 0 || this.data == null)
			this.data = new byte[length]; // Create new array if no offset or data is null.
		else
			this.data = Arrays.copyOf(this.data, len + length); // Copy existing data and extend it.
		if ((this.data == null) || (this.data.length < len + length) || (chunk == null) || (chunk.length < (len + length) - offset)) {
			this.data = null; // Set data to null if there is an error.
		} else {
			int j = 0;
			// Append the new data to the existing data array.
			for (int i = offset; i < len + length; i++) {
				this.data[i] = chunk[j++];
			}

		}
	}

	/**
	 * Requests a range of decoder data from the session.
	 *
	 * @param offset the starting index for data retrieval.
	 * @param length the number of bytes to request.
	 */
	public void requestRange(int offset, int length) {
		TcsProtocol session = TcsManager.getSession();

		// A non-positive length or a missing session sends nothing; the offset is passed on
		// unchecked.
		if (session == null || length <= 0) {
			return;
		}

		// Request the accessory image with the specified range.
		session.sendAccImageGet(this, offset, length);
	}

	/**
	 * Sets the name of the accessory.
	 *
	 * @param name new name for the accessory.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the new state of the accessory for a particular address.
	 *
	 * @param addr address to set.
	 * @param val new value.
	 */
	public void setStateForAddress(int addr, Boolean val) {
		// Every slot with that address is updated, not only the first. The address is remembered
		// as selectedAddress even when no slot matched.
		for (int i = 0; i < this.outputCount; i++) {
			if (this.outputs[i] != null) {
				if (this.outputs[i].getAddress() == addr) {
					this.outputs[i].setState(val);
				}
			}
		}
		this.selectedAddress = addr;
	}

	/**
	 * Configures an output slot of the accessory.
	 *
	 * @param slot slot index.
	 * @param slotAddress slot address.
	 * @param settingCode setting code.
	 */
	public void configureOutput(int slot, int slotAddress, int settingCode) {
		// There is no bounds check, so slot must lie within 0..outputCount-1. State returns to
		// false and delay to 0, while an unknown setting code keeps the slot's previous setting.
		this.outputs[slot].setAddress(slotAddress);
		this.outputs[slot].setState(false);
		this.outputs[slot].setSettingByCode(settingCode);
		this.outputs[slot].setDelay(0);
	}

	/**
	 * Sets the address of the accessory.
	 *
	 * @param address new address.
	 */
	public void setAddress(int address) {
		this.address = address;
	}

	/**
	 * Sets the new mode of the accessory.
	 *
	 * @param mode new mode.
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Sets the new mode of the accessory by code.
	 *
	 * @param mode mode code.
	 */
	public void setModeByCode(int mode) {
		// Resetting to NONE first means an unknown code yields NONE instead of keeping the
		// previous mode, unlike setCategoryByCode.
		this.setMode(Mode.NONE);
		for (Mode val : Mode.values()) {
			if (val.getCode() == mode) {
				this.setMode(val);
			}
		}
	}

	/**
	 * Sets the number of output slots for this accessory. Updates the outputs array with the new count.
	 *
	 * @param count number of output slots.
	 */
	public void setOutputCount(int count) {
		// Always discards the existing slots with their addresses, states, settings and delays,
		// even when count is unchanged, so call it before configureOutput and not after.
		this.outputCount = count;
		this.outputs = new OutputSlot[count];
		for (int i = 0; i < count; i++) {
			this.outputs[i] = new OutputSlot();
		}
	}

	/**
	 * @param n the number of the accessory.
	 */
	public void setNumber(int n) {
		this.number = n;
	}

	/**
	 * Sets the new category of the accessory.
	 *
	 * @param code category code.
	 */
	public void setCategoryByCode(int code) {
		// An unknown code keeps the current category.
		for (Category val : Category.values()) {
			if (val.getCode() == code) {
				this.category = val;
			}
		}
	}

	/**
	 * Sets the new category of the accessory.
	 *
	 * @param category enumeration category.
	 */
	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * Sets the delay of the selected output slot.
	 *
	 * @param delay new delay value.
	 */
	public void setSelectedDelay(int delay) {
		// Updates every slot matching selectedAddress, while getSelectedDelay reads only the
		// first; null slots are not skipped.
		for (int i = 0; i < this.outputCount; i++) {
			if (this.outputs[i].getAddress() == this.selectedAddress) {
				this.outputs[i].setDelay(delay);
			}
		}
	}

	/**
	 * Sets the new state of the accessory.
	 *
	 * @param val new state.
	 */
	public void setState(Boolean val) {
		this.state = val;
	}

	/**
	 * @param userData the user data for the accessory.
	 */
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	/**
	 * Encodes the properties of the Accessory object into a byte array.
	 *
	 * @return A byte array representing the encoded Accessory object.
	 */
	public byte[] encode() {
		String name = this.getName();
		// String.getBytes() uses the platform default charset, so the byte count can differ from
		// the character count.
		int len = name.getBytes().length;
		// Layout: 2 address bytes, 2 number bytes, category, mode and output count (7 bytes), then
		// one byte per output, a name-length byte, the name bytes and 2 checksum bytes. The array
		// is one byte longer than that, and that last byte is never written and stays 0. For
		// example, 2 outputs and the 4-byte name "Yard" give 2+7+1+4+1+2 = 17 bytes, of which 16
		// are written.
		byte[] data = new byte[this.getOutputCount() + 7 + 1 + len + 1 + 2];

		int i = 0;
		// Low byte first: address 0x1234 is stored as 0x34, 0x12, and any bits above 16 are
		// dropped.
		data[i++] = (byte) (this.getAddress() & 0xFF);
		data[i++] = (byte) ((this.getAddress() >> 8) & 0xFF);
		data[i++] = (byte) (this.getNumber() & 0xFF);
		data[i++] = (byte) ((this.getNumber() >> 8) & 0xFF);
		data[i++] = this.getCategoryByte();
		data[i++] = this.getModeByte();
		// The cast keeps only the low 8 bits of the count.
		data[i++] = (byte) this.getOutputCount();
		for (int j = 0; j < this.getOutputCount(); j++) {
			// Packs each slot into one byte, with the setting code in the high nibble and the low
			// 4 bits of the slot address in the low nibble: setting LEFT (2) with address 21 gives
			// 0x20 | (21 & 0xF) = 0x25.
			data[i++] = (byte) (((this.getSettingCodeAt(j) << 4) & 0xF0) | (byte) (this.getAddressAt(j) & 0xF));
		}
		// Only the low 8 bits of the name length are stored.
		data[i++] = (byte) len;
		for (int j = 0; j < len; j++) {
			data[i++] = name.getBytes()[j];
		}
		// TcsProtocol.crc16 receives the buffer and the count of bytes written so far; its result
		// is appended low byte first.
		short crc = TcsProtocol.crc16(data, i);
		data[i++] = (byte) (crc & 0xFF);
		data[i++] = (byte) ((crc >> 8) & 0xFF);
		return data;
	}

}
