/*
 * Holds one automation rule: identity (key, name and the group derived from it), enable, priority
 * and timing fields, a list of Item entries pairing a Sensor with a state, and an ordered list of
 * Command entries. A Command is a single record whose type and kind decide which fields matter:
 * value and flag for speed, amount and inverted for functions, two OutputSlot entries for
 * accessories, held for macros, and index as the wait timeout. Constructors and the set...Command
 * methods retype a command and resolve its train, accessory or macro through TcsManager from the
 * current address. Changes reach the station only through the notify methods, and only when a
 * session exists.
 */
package app.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a macro in the automation system.
 * A macro is a container for commands and items that can be executed.
 * This class implements Serializable to allow macros to be saved and loaded,
 * and Comparable to allow macros to be sorted by name.
 */
public class Macro implements Serializable, Comparable<Macro> {

	/**
	 * Represents a command within a macro.
	 * A command can be of different types, such as controlling an
	 * accessory or initiating another macro.
	 */
	public static class Command implements Cloneable, Serializable {

		public int type; // Type of the command (speed=1, function=2, accessory=3, macro=4, wait=5).
		public int kind; // Kind of the command, indicating the nature of the operation.
		public int value; // Value associated with the command.
		public boolean flag; // Flag associated with the command.
		public int amount; // Amount associated with the command.
		public boolean inverted; // Inverted flag for the command.
		/**
		 * Starts as two null entries, and only accessory commands fill them, so getSlot on other
		 * commands can return null.
		 */
		public Accessory.OutputSlot[] slots = new Accessory.OutputSlot[2]; // Array of output slots for the command.
		public int address; // Address associated with the command.
		public boolean held; // Indicates whether the command is held.
		/**
		 * Only the reference that matches the current type is kept; the set...Command methods
		 * clear the other two.
		 */
		public Accessory accessory; // Reference to the accessory involved in the command.
		public Locomotive train; // Reference to the train involved in the command.
		public Macro macro; // Reference to the macro associated with the command.
		/**
		 * Wait commands keep their timeout here.
		 */
		public int index; // Index of the command, if applicable.

		/**
		 * Constructor for initializing a command with a specific kind,
		 * address and current value.
		 *
		 * @param kind The kind of command.
		 * @param address address of the hardware.
		 * @param current The current value or state for the command.
		 */
		Command(int kind, int address, int current) {
			// The train is looked up from the address when the command is built, so a train
			// registered later is not picked up until setSpeedCommand or setDirectionCommand runs
			// again.
			this.kind = kind;
			this.address = address;
			this.type = Command.Type_Speed;
			this.value = current;

			this.train = TcsManager.getTrainByAddress(address);
		}

		/**
		 * Constructor for initializing a train function command.
		 *
		 * @param kind The kind of command.
		 * @param address address of the hardware.
		 * @param amount Amount value for the command.
		 * @param invert Inverted flag for the command.
		 */
		Command(int kind, int address, int amount, boolean invert) {
			// flag and value keep their defaults, false and 0.
			this.kind = kind;
			this.address = address;
			this.type = Command.Type_Function;
			this.amount = amount;
			this.inverted = invert;

			this.train = TcsManager.getTrainByAddress(address);
		}

		/**
		 * Constructor for initializing a command for a slot with two outputs.
		 * This constructor creates a new slot command that can encapsulate
		 * two output slots associated with a given address.
		 *
		 * @param kind The kind of command, which categorizes the operation type.
		 * @param address address related to the command.
		 * @param slot0 The first output slot.
		 * @param slot1 The second output slot.
		 */
		Command(int kind, int address, Accessory.OutputSlot slot0, Accessory.OutputSlot slot1) {
			// The two slots are stored as given, not copied, so the caller's slot objects are
			// shared with the command; addPairCommand passes freshly built ones.
			this.kind = kind;
			this.address = address;
			this.type = Command.Type_Accessory;
			this.slots = new Accessory.OutputSlot[2];
			this.slots[0] = slot0;
			this.slots[1] = slot1;

			this.accessory = TcsManager.getAccessory(address);
		}

		/**
		 * Constructor for initializing a macro command with a specific kind,
		 * address, and hold status.
		 *
		 * @param kind The kind of command (e.g., macro type).
		 * @param address The address of the macro.
		 * @param hold The hold flag of the command.
		 */
		Command(int kind, int address, boolean hold) {
			// The target macro is resolved through TcsManager.getSwitch from the address.
			this.kind = kind;
			this.address = address;
			this.type = Command.Type_Macro;
			this.held = hold;

			this.macro = TcsManager.getSwitch(address);
		}

		/**
		 * Constructor for initializing a wait command.
		 *
		 * @param kind The kind of command, which categorizes the operation type.
		 * @param timeout The wait duration.
		 */
		Command(int kind, int timeout) {
			// Takes two ints, while the speed constructor takes three; the timeout goes into
			// index, address is forced to 0, and nothing is looked up.
			this.kind = kind;
			this.address = 0;
			this.type = Command.Type_Wait;
			this.index = timeout;

		}

		/**
		 * @return a copy with output slots of its own, so changing it leaves this command as it was.
		 */
		Command copy() {
			// clone() copies fields shallowly, which would leave both commands sharing one slots
			// array. The copy therefore gets a new array and new slots that carry address and
			// state only, so their setting and delay return to NONE and 0. The accessory, train
			// and macro references stay shared.
			try {
				Command copy = (Command) clone();
				copy.slots = new Accessory.OutputSlot[2];
				for (int i = 0; i < 2; i++) {
					if (slots[i] == null) continue;
					copy.slots[i] = new Accessory.OutputSlot();
					copy.slots[i].setAddress(slots[i].getAddress());
					copy.slots[i].setState(slots[i].getState());
				}
				return copy;
			} catch (CloneNotSupportedException e) {
				// Command implements Cloneable, so clone() does not throw here; the catch exists
				// only because the exception is checked.
				throw new AssertionError(e);
			}
		}

		/**
		 * @return the address of the command.
		 */
		public int getAddress() {
			return (this.address);
		}

		/**
		 * @return the kind of this command.
		 */
		public int getKind() {
			return this.kind;
		}

		/**
		 * Retrieves the output slot at the specified index.
		 *
		 * @param id The index of the slot to return.
		 * @return The OutputSlot at the specified index.
		 */
		public Accessory.OutputSlot getSlot(int id) {
			// id must be 0 or 1, and the entry may be null.
			return slots[id];
		}

		/**
		 * @return the wait timeout for the index.
		 */
		public int getIndex() {
			return this.index;
		}

		/**
		 * @return the flag status of this command.
		 */
		public boolean isFlag() {
			return (this.flag);
		}

		/**
		 * @return the current value of this command.
		 */
		public int getValue() {
			return this.value;
		}

		/**
		 * @return the type of this command.
		 */
		public int getType() {
			return (this.type);
		}

		/**
		 * @return true if this command is of type slot; false otherwise.
		 */
		public boolean isSlotCommand() {
			return (this.type == Command.Type_Accessory);
		}

		/**
		 * @return true if this command is of type macro; false otherwise.
		 */
		public boolean isMacroCommand() {
			return (this.type == Command.Type_Macro);
		}

                /**
		 * @return true if this command is a wait command; false otherwise.
		 */
		public boolean isWaitCommand() {
			return (this.type == Command.Type_Wait);
		}

		/**
		 * @return true if this command is a train speed or function command; false otherwise.
		 */
		public boolean isTrainCommand() {
			// Speed and function commands both use Kind_Train, so only type tells them apart.
			return (this.type == Command.Type_Speed || this.type == Command.Type_Function);
		}

		/**
		 * Sets the command to be of type macro and sets other parameters to default.
		 *
		 * @param hold The hold flag of the command.
		 */
		public void setMacroCommand(boolean hold) {
			// The macro is resolved from the current address, so call setAddress first when
			// retargeting; value, amount and slots keep whatever they held.
			this.kind = Command.Kind_Macro;
			this.type = Command.Type_Macro;
			this.held = hold;
			this.macro = TcsManager.getSwitch(this.address);

			this.train = null; // Reset train
			this.accessory = null; // Reset accessory
		}

                /**
		 * Sets the command to be a wait command.
		 *
		 * @param timeout The wait duration.
		 */
		public void setWaitCommand(int timeout) {
			// The address is kept, although the wait constructor sets it to 0.
			this.kind = Command.Kind_Wait;
			this.type = Command.Type_Wait;
			this.index = timeout;

			this.macro = null; // Reset macro
			this.train = null; // Reset train
			this.accessory = null; // Reset accessory
		}

		/**
		 * Sets the address of the command.
		 *
		 * @param address The new address for the command.
		 */
		public void setAddress(int address) {
			// Changes only the number; the cached train, accessory or macro stays until a
			// set...Command method resolves it again.
			this.address = address;
		}

		/**
		 * Sets the values of an output slot for this command.
		 *
		 * @param id The index of the output slot to set.
		 * @param addr The address to associate with this slot.
		 * @param state The state of the slot.
		 */
		public void setSlot(int id, int addr, boolean state) {
			// Retypes the command as an accessory command and reuses any existing slot object,
			// changing only its address and state, so its setting and delay stay as they were; the
			// accessory is looked up from the command's address.
			this.kind = Command.Kind_Accessory;
			this.type = Command.Type_Accessory;

			// Needed for commands built by the other constructors, whose slots are null.
			if (this.slots[id] == null) {
				this.slots[id] = new Accessory.OutputSlot();
			}
			this.slots[id].setAddress(addr);
			this.slots[id].setState(state);
			this.accessory = TcsManager.getAccessory(this.address);

			this.train = null; // Reset train
			this.macro = null; // Reset Macro
		}

		/**
		 * Sets the direction flag of a speed command and updates the train and accessory.
		 *
		 * @param flag The new flag value for the command.
		 */
		public void setDirectionCommand(boolean flag) {
			// Sets only the direction flag and leaves value as it was.
			this.kind = Command.Kind_Train;
			this.type = Command.Type_Speed;
			this.flag = flag;

			this.train = TcsManager.getTrainByAddress(this.address);
			this.accessory = null; // Reset accessory
			this.macro = null; // Reset Macro
		}

		/**
		 * Sets the amount and the inverted flag of the command.
		 *
		 * @param amount The new amount for the command.
		 * @param inverted The new inverted flag for the command.
		 */
		public void setFunctionCommand(int amount, boolean inverted) {
			this.kind = Command.Kind_Train;
			this.type = Command.Type_Function;
			this.amount = amount;
			this.inverted = inverted;

			this.train = TcsManager.getTrainByAddress(this.address);
			this.accessory = null; // Reset accessory
			this.macro = null; // Reset macro
		}

		/**
		 * Sets the value of the command.
		 *
		 * @param val The new value for the command.
		 */
		public void setSpeedCommand(int val) {
			this.kind = Command.Kind_Train;
			this.type = Command.Type_Speed;
			this.value = val;

			this.train = TcsManager.getTrainByAddress(this.address);
			this.accessory = null; // Reset accessory
			this.macro = null; // Reset macro
		}

		public static final int Type_Speed = 1; // Represents a train speed command.
		public static final int Type_Function = 2; // Represents a train function command.
		public static final int Type_Accessory = 3; // Represents an accessory command.
		public static final int Type_Macro = 4; // Represents a macro type command.
                public static final int Type_Wait = 5; // Represents a wait command.
		/**
		 * Kind numbering differs from Type numbering: accessory is Type 3 but Kind 2, so kind and
		 * type values must not be compared with each other.
		 */
		public static final int Kind_Train = 1; // Kind of speed and function commands.
		public static final int Kind_Accessory = 2; // Kind of accessory commands.
		public static final int Kind_Macro = 3; // Kind of macro commands.
                public static final int Kind_Wait = 4; // Kind of wait commands.
	}

	/**
	 * Represents an item pairing a sensor with a state.
	 */
	public static class Item implements Serializable {

		/**
		 * Constructs a new Item with the specified sensor and state.
		 *
		 * @param addr The sensor.
		 * @param state The state of the item.
		 */
		Item(Sensor addr, boolean state) {
			// The Sensor object is kept by reference.
			this.address = addr;
			this.state = state;
		}

		/**
		 * @return the sensor of the item.
		 */
		public Sensor getAddress() {
			return this.address;
		}

		/**
		 * @return the state of the item.
		 */
		public boolean getState() {
			return this.state;
		}

		/**
		 * Public and mutable; setItem and setItemState write it directly.
		 */
		public Sensor address; // Sensor of the item.
		public boolean state; // State of the item.
	}

	/**
	 * Constructor for creating a macro.
	 *
	 * @param key Unique key for the macro.
	 * @param name Name of the macro.
	 * @param enable Indicates if the macro is enabled.
	 * @param priority Priority of the macro.
	 */
	public Macro(int key, String name, boolean enable, int priority) {
		// Lists start empty and group is derived from the name; interval, offset, repeat count and
		// active start at their defaults.
		this.key = key;
		this.name = name;
		this.enabled = enable;
		this.priority = priority;

		parseGroup();
	}

	/**
	 * Constructs a new Macro by copying an existing Macro instance.
	 *
	 * @param original The Macro to duplicate.
	 */
	public Macro(Macro original) {
		// The key is copied too, so the duplicate and the original share it. Items are rebuilt
		// around the same Sensor objects, commands go through copy(), and group is derived again
		// from the name.
		this.key = original.key;
		this.name = original.name;
		this.enabled = original.enabled;
		this.priority = original.priority;
		this.interval = original.interval;
		this.offset = original.offset;
		this.active = original.active;
		this.repeatCount = original.repeatCount;
		for (Item item : original.items) this.items.add(new Item(item.address, item.state));
		for (Command command : original.commands) this.commands.add(command.copy());
		parseGroup();
	}

	/**
	 * Parses the group name from the macro's name.
	 * The group name is derived from the part of the name before the
	 * first colon (':').
	 */
	private void parseGroup() {
		// A null or empty name leaves group as it was, which is "" for a new macro.
		if (this.name == null) {
			return;
		}
		if (this.name.isEmpty()) {
			return;
		}
		// split drops trailing empty strings: "Yard:Entry" gives group "Yard", "Yard:" yields one
		// part and group "", and ":Entry" gives group "".
		String[] parts = this.name.split(":");
		if (parts.length >= 2) {
			this.group = parts[0];
		} else {
			this.group = "";
		}
	}

	/**
	 * @return The offset of the macro.
	 */
	public int getOffset() {
		return this.offset;
	}

	/**
	 * @return The list of commands associated with this macro.
	 */
	public List<Command> getCommands() {
		// Returns the list itself, so a caller's edits change this macro directly.
		return this.commands;
	}

	/**
	 * @return The unique key identifier for the macro.
	 */
	public int getKey() {
		return (key);
	}

	/**
	 * @return The name of the macro.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the name part of the macro.
	 */
	public String getShortName() {
		// "Yard:Entry" returns "Entry" and "A:B:C" returns "B", dropping the rest; a name without
		// a colon comes back whole. The name must not be null.
		String[] parts = name.split(":");
		if (parts.length >= 2) {
			String shortName = parts[1];
			return (shortName);

		}
		return (name);
	}

	/**
	 * @return The interval of the macro.
	 */
	public int getInterval() {
		return this.interval;
	}

	/**
	 * @return The repeat count of the macro.
	 */
	public int getRepeatCount() {
		return this.repeatCount;
	}

	/**
	 * @return True if the macro is active, false otherwise.
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * @return True if the macro is enabled, false otherwise.
	 */
	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Notifies the session about the modification of this macro.
	 */
	public void notifyModified() {
		// The session is fetched on each call; with none, the change stays local.
		TcsProtocol session = TcsManager.getSession();

		/**
		 * Notify the session about the modification of this macro.
		 */
		if (session != null) {
			session.sendAutomationReplace(this);
		}
	}

	/**
	 * Removes an item at the specified index from the items list.
	 *
	 * @param index The index of the item to remove.
	 */
	public void removeItem(int index) {
		// An index at or beyond the size is ignored; a negative index still reaches List.remove,
		// which throws IndexOutOfBoundsException.
		if (items.size() <= index) {
			return;
		}
		items.remove(index);
	}

	/**
	 * Removes a command at the specified index from the commands list.
	 *
	 * @param id The index of the command to remove.
	 */
	public void removeCommand(int id) {
		if (commands.size() <= id) {
			return;
		}
		// id is an int, so this removes by position and not by object.
		commands.remove(id);
	}

	/**
	 * Notifies the system that this macro has been deleted.
	 */
	public void notifyDeleted() {
		TcsProtocol session = TcsManager.getSession();

		if (session != null) {
			session.sendAutomationDel(this);
		}
	}

	/**
	 * Sets an item at the specified index, updating its details if it exists,
	 * otherwise adding it to the items list.
	 *
	 * @param loc The index at which to set the item.
	 * @param addr The new Sensor address for the item.
	 * @param state The state to set for the item.
	 */
	public void setItem(int loc, Sensor addr, boolean state) {
		// An index past the end appends the item at the end instead of at loc: with 2 items, loc 5
		// adds it at index 2.
		if (items.size() > loc) {
			Item item = items.get(loc);
			item.address = addr;
			item.state = state;
		} else {
			Item item = new Item(addr, state);

			items.add(item);
		}
	}

	/**
	 * Sets the state of an item at a specified index in the items list.
	 * If the index is out of bounds, the method returns without making any changes.
	 *
	 * @param addr The index of the item whose state is to be set.
	 * @param state The new state of the item.
	 */
	public void setItemState(int addr, boolean state) {
		// addr is an item index here, not a sensor address; an index at or beyond the size is
		// ignored.
		if (items.size() <= addr) {
			return;
		}
		items.get(addr).state = state;
	}

	/**
	 * Sets the priority of the macro.
	 *
	 * @param priority Priority value.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Sets the offset of the macro.
	 *
	 * @param offset Offset value.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Sets whether the macro is active.
	 *
	 * @param active True if active, false otherwise.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Sets whether the macro is enabled.
	 *
	 * @param active True if enabled, false otherwise.
	 */
	public void setEnabled(boolean active) {
		this.enabled = active;
	}

	/**
	 * Sets the name of the macro.
	 *
	 * @param name Name of the macro.
	 */
	public void setName(String name) {
		this.name = name;

		// group must follow the name, so every rename derives it again.
		parseGroup();
	}

	/**
	 * Sets the interval for the macro.
	 *
	 * @param interval Interval value.
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	/**
	 * Sets the repeat count for the macro.
	 *
	 * @param count Repeat count value.
	 */
	public void setRepeatCount(int count) {
		this.repeatCount = count;
	}

	/**
	 * Adds an item to the macro based on the provided sensor code and state.
	 *
	 * @param addr The address of the sensor.
	 * @param type The sensor type code.
	 * @param det The state of the item.
	 */
	public void addItemFromCode(int addr, int type, boolean det) {
		// Whatever Sensor.findSensorByCode returns is stored without a check.
		Sensor address = Sensor.findSensorByCode(addr, type);
		Item item = new Item(address, det);

		items.add(item);
	}

	/**
	 * Adds an item to the macro based on the provided sensor type.
	 *
	 * @param st The type of the sensor.
	 * @param addr The address of the sensor.
	 * @param detected The state of the item.
	 */
	public void addItemWithType(Sensor.SensorType st, int addr, boolean detected) {

		Sensor address = Sensor.findSensor(addr, st);
		Item item = new Item(address, detected);

		items.add(item);
	}

	/**
	 * Adds a new item to the list with the specified sensor and state.
	 *
	 * @param address The sensor of the item to be added.
	 * @param state The state of the item.
	 */
	public void addItem(Sensor address, boolean state) {
		Item item = new Item(address, state);

		items.add(item);
	}

	/**
	 * Adds a macro command to the commands list.
	 *
	 * @param addr The address of the macro.
	 * @param hold The hold flag of the command.
	 */
	public void addMacroCommand(int addr, boolean hold) {
		Command command = new Command(Command.Kind_Macro, addr, hold);

		commands.add(command);
	}

	/**
	 * Adds a slot command with two output slots to the commands list.
	 *
	 * @param addr The address of the accessory.
	 * @param addr0 The first address of the slot.
	 * @param state0 The state of the first slot.
	 * @param addr1 The second address of the slot.
	 * @param state1 The state of the second slot.
	 */
	public void addPairCommand(int addr, int addr0, boolean state0, int addr1, boolean state1) {
		Accessory.OutputSlot[] slots = new Accessory.OutputSlot[2];
		slots[0] = new Accessory.OutputSlot();
		slots[0].setAddress(addr0);
		slots[0].setState(state0);
		slots[1] = new Accessory.OutputSlot();
		slots[1].setAddress(addr1);
		slots[1].setState(state1);

		// Fresh slots are built here, so the command has its own objects.
		Command command = new Command(Command.Kind_Accessory, addr, slots[0], slots[1]);
		commands.add(command);
	}

	/**
	 * Adds a wait command with a specified timeout value.
	 *
	 * @param timeout The wait duration.
	 */
	public void addWaitCommand(int timeout) {
		Command command = new Command(Command.Kind_Wait, timeout);

		commands.add(command);
	}

	/**
	 * Adds a train function command based on the provided parameters.
	 * This method creates a new function Command using the specified
	 * address, amount, and invert flag, then adds it to the commands list.
	 *
	 * @param addr The address associated with the function command.
	 * @param amt The amount associated with the command.
	 * @param inv The invert flag of the command.
	 */
	public void addFunctionCommand(int addr, int amt, boolean inv) {
		Command command = new Command(Command.Kind_Train, addr, amt, inv);

		commands.add(command);
	}

	/**
	 * Adds a train speed command with a specified flag value.
	 * This method creates a new Command object using the provided
	 * address and current value, sets the flag, and adds it to the command list.
	 *
	 * @param addr The address associated with the command.
	 * @param current The current value to be assigned to the command.
	 * @param flag The flag value to be assigned to the command.
	 */
	public void addSpeedCommand(int addr, int current, boolean flag) {
		Command command = new Command(Command.Kind_Train, addr, current);

		// The speed constructor has no flag parameter, so the direction flag is set after
		// construction.
		command.flag = flag;
		commands.add(command);
	}

	/**
	 * Notifies the session about the enablement of this macro.
	 *
	 * @param val True if the macro is enabled, false otherwise.
	 */
	public void notifyRunChanged(boolean val) {
		// Retrieve the current session related to automation.
		TcsProtocol session = TcsManager.getSession();

		// Check if the session is valid before sending the command.
		if (session != null) {
			// Send automation enablement information to the session.
			session.sendAutomationEnable(this, val);
		}
	}

	/**
	 * @return The group of the macro.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * @return The priority of the macro.
	 */
	public int getPriority() {
		return this.priority;
	}

	/**
	 * @return The list of items associated with this macro.
	 */
	public List<Item> getItems() {
		return this.items;
	}

	/**
	 * Compares this Macro with another Macro instance by name.
	 * Names containing a colon sort before names without one.
	 *
	 * @param arg0 The Macro to compare with.
	 * @return A negative integer, zero, or a positive integer as this Macro's name
	 * is less than, equal to, or greater than the specified object's name.
	 */
	@Override
	public int compareTo(Macro arg0) {
		int result;
		// Retrieve the names of the current macro and the argument macro.
		String name0 = this.getName();
		String name1 = arg0.getName();

		// Check if the first name contains a colon to determine priority.
		if (!name0.contains(":")) {
			// Prefixing "0:" to names that contain a colon and "9:" to the rest puts grouped names
			// first, then plain String order applies. For example, "Yard:Entry" against "Lights"
			// compares "0:Yard:Entry" with "9:Lights" and gives a negative result. Both names must
			// be non-null.
			name0 = "9:" + name0;
		} else {
			name0 = "0:" + name0;
		}

		// Check if the second name contains a colon to determine priority.
		if (!name1.contains(":")) {
			name1 = "9:" + name1;
		} else {
			name1 = "0:" + name1;
		}

		// Compare the two names and return the result.
		result = name0.compareTo(name1);
		return result;
	}

	/**
	 * Uniqueness is not checked here, and the copy constructor reuses the same value.
	 */
	private int key; // Unique key for the macro.
	private boolean enabled; // Indicates if the macro is enabled.
	/**
	 * Starts as "", but the constructors and setName accept null, and getShortName and compareTo
	 * require a non-null name.
	 */
	private String name = ""; // Name of the macro.
	private int priority; // Priority of the macro.
	/**
	 * getItems and getCommands hand out these lists themselves, not copies.
	 */
	private List<Item> items = new ArrayList<>(); // List of items associated with the macro.
	private List<Command> commands = new ArrayList<>(); // List of commands to be executed by the macro.
	/**
	 * Derived by parseGroup from the name; there is no setter.
	 */
	private String group = ""; // Group to which the macro belongs.
	/**
	 * interval, offset, repeatCount and active are only stored and copied here; nothing in this
	 * class reads them to drive execution.
	 */
	private int interval; // Interval for running the macro.
	private int offset; // Offset for the macro's execution.
	private int repeatCount; // Number of times the macro should repeat.
	private boolean active; // Indicates if the macro is active.
}
