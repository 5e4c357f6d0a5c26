package app.core;

import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality is by locoId, or by number when neither has an id; ordering is by number.
 */
public class Locomotive implements Serializable, Comparable<Locomotive>  {

    public static final Boolean DEFAULT_FALSE = false;
    public static final Boolean DEFAULT_TRUE = true;
    public static final Boolean DEFAULT_OFF = DEFAULT_FALSE;
    public static final Boolean DEFAULT_ON = DEFAULT_TRUE;

    public static enum LocoType {
        NONE(0x00),
        STEAM(0x01),
        DIESEL(0x02),
        ELECTRIC(0x03),
        OTHER(0x04),
        WAGON(0x05),
        MOTOR_UNIT(0x06),
        ELECTRIC_UNIT(0x07);

        private int code;
        LocoType(int value) {
            this.code = value;
        }

        public byte getCodeByte() {
            return (byte)this.code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public static enum SpeedUnit {
        NONE(0x00),
        KPH(0x01),
        MPH(0x02);

        private int code;
        SpeedUnit(int value) {
            this.code = value;
        }

        public byte getCodeByte() {
            return (byte)this.code;
        }

        public int getCode() {
            return this.code;
        }
    }

    public static interface ValueListener {
        public void onValueChanged(Locomotive loco, boolean inverted);
    }

    public static interface DirectionListener {
        public void onDirectionChanged(Locomotive loco, boolean forward);
    }

    public static enum FunctionKind {

        NONE(0x00, true),
        HEADLIGHT(0x01, true),		// Zugspitze, vorn 1
        LIGHT(0x02, true),			// Zugschluss, hinten 2
        SOUND(0x03, false),			// Sound 3
        SOUND1(0x04,false),			// Sound1 4
        DOOR(0x05, true),			// Door 5
        SMOKE(0x06, false),			// Smoke 6
        MOTOR(0x07, true),			// Motor 7
        HORN(0x08, false),			// Horn 8
        WHISTLE(0x09, false),		// Whistle 9
        BREAK(0x0A, true),			// Breaks 10
        PANTOGRAPH(0x0B, true),		// Pantograph 11
        FAN(0x0C, false),			// GroundNoise 12
        STEAM(0x0D, false),			// Steam 13
        COAL(0x0E,false),			// Coal 14
        COUPLING(0x0F, true),		// Coupler 15
        SANDING(0x10, false),		// Sand 16
        COMPRESSOR(0x11, false),	// Compressor 17
        HORN_SHORT(0x12,false),		// H kurz 18
        HORN_LONG(0x13,false),		// Horn Diesel lang 19

        RANDOM(0x14, false),		// Random 20
        HALF_SPEED(0x15, true),		// Half Speed 21
        DISABLE_SPEED_CURVE(0x16, true), 	// Speedcurve off 22
        BELL(0x17,false),			// Bell 23
        INJECTOR(0x18,false),		// Injector 24
        AIR_PUMP(0x19,false),		// Air pump 25
        WATER_PUMP(0x1A,false),		// Water pump 26
        GENERATOR(0x1B,false),		// Generator 27
        VALVE_SQUEAL(0x1C,false),	// Valve squeal 28
        STOCK(0x1D,false),		    // Stockfeuerung 29

        RAIL_REFLECTOR(0x30, true),	    // Reflektor 48
        RAIL_HEADLIGHT(0x31, true),	    // Stirn 49
        RAIL_REARLIGHT(0x32, true),		// Schluss 50
        RAIL_PARKED(0x33, true),	    // abgestellt 51
        RAIL_DRIVER(0x34, true),	    // Lok LFS 52
        RAIL_PASSENGER(0x35, true),	    // Fahrgastwagen FS 53
        RAIL_REFL_HEAD(0x36, true),	// Reflektor & Stirn	54

        MOVIE(0xE0, false),
        SOUND_PLUS(0xF1, false),	// NExt/Lauter
        SOUND_MINUS(0xF2, false),	// Prev/LeiseR
        SOUND_MUTE(0xF3, true),		// MUTE

        OTHER(0xFF, true);

        /**
         * Codes must be unique within 0..255. getCodeByte casts, so codes from 0x80 up become
         * negative bytes.
         */
        private int code; 						// [0-255]
        private boolean momentary;
        FunctionKind(int value, boolean momentary) {
            this.code = value;
            this.momentary = momentary;
        }

        public byte getCodeByte() {
            return (byte)this.code;
        }

    }

    /**
     * number is a function's fixed identity, while order is only its display position. Sorting and
     * moving change order; lookups use number.
     */
    public static class LocoFunction implements Serializable, Comparable<LocoFunction> {

        private int number;
        private int order;

        private Boolean state;
        private boolean on = true;
        /**
         * This defaults to true whatever the kind, and setKind does not change it.
         */
        private boolean momentary = true;

        private FunctionKind kind;

        protected LocoFunction(int id, int order) {
            this.number = id;
            this.order = order;
            // isFunctionState unboxes this value, so it must not be set to null.
            this.state = Boolean.FALSE;
            this.kind = FunctionKind.NONE;
        }

        public void setMomentary(boolean m) {
            this.momentary = m;
        }

        /**
         * Compares by order only. Collections.sort is stable, so entries with equal order keep
         * their relative list positions.
         */
        public int compareTo(LocoFunction o) {
            return this.order - o.order;
        }

        public Boolean getState() {
            return this.state;
        }

        public int getNumber() {
            return this.number;
        }

        public int getOrder() {
            return this.order;
        }

        public boolean isOn() {
            return this.on;
        }

        public FunctionKind getKind() {
            return this.kind;
        }

        public byte getKindCode() {
            return this.kind.getCodeByte();
        }

        public boolean isMomentary() {
            return this.momentary;
        }

        public void setState(Boolean state) {
            this.state = state;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public void setOn(boolean on) {
            this.on = on;
        }

        public void setKind(FunctionKind kind) {
            this.kind = kind;
        }

        /**
         * Kinds are compared as signed bytes, so codes 0xE0 to 0xFF match only in byte form (0xFF
         * arrives as -1). An unknown code leaves the current kind unchanged.
         */
        public void setKindCode(byte code) {
            for(FunctionKind kind : FunctionKind.values()) {
                if(kind.getCodeByte() == code) {
                    this.kind = kind;
                }
            }
        }
    }

    private boolean changed;

    // Lok Name
    private String name;

    // Local Lok ID
    private int locoId = 0;

    // real Loco Position
    private int position;

    // DCC address
    private int number;

    /**
     * toBytes sends number, not this field, as the address.
     */
    private int address;

    // maximum Speed
    private int maxSpeed;

    // Speed Unit
    private SpeedUnit speedUnit = SpeedUnit.NONE;

    // supported Speedsteps
    private int speedSteps = 128;

    // Loco Type
    private LocoType locoType = LocoType.NONE;

    // Functions
    private List<LocoFunction> functions;

    // Linked Locomotives
    private List<Locomotive> linkedLocos = null;

    // Linked to Locomotive
    private Locomotive parent = null;

    // selected?
    private boolean selected = false;

    // Flags
    private int flags = 0;

    // if inverted
    private Boolean inverted = Boolean.FALSE;

    // if allways toggled
    private Boolean toggled = DEFAULT_FALSE;

    // if going forward / backward
    private Boolean forward = Boolean.FALSE;

    // Image
    private byte[] image = null;

    // imageName
    private String imageName = "";

    private String manufacturerId = "";
    private String manufacturer = "";
    private String railwayCompany = "";

    // User custom data
    private transient Object userData = null;

    // Listeners
    private transient DirectionListener directionListener = null;
    private transient ValueListener valueListener = null;

    /**
     * Constructor for copying an existing Locomotive
     * @param source as predecessor
     */
    public Locomotive(Locomotive source) {
        // Name
        this.name = source.name;

        // Address
        this.number = source.number;

        // Speedsteps
        this.speedSteps = source.speedSteps;

        // Loco Type
        this.setLocoTypeFromCode(source.locoType.getCode());

        // Flags
        this.flags = 0;

        // Functions
        this.functions = new ArrayList<LocoFunction>();
        this.linkedLocos = new ArrayList<Locomotive>();

        // Functions are renumbered 0..n-1 with order equal to number. Only the kinds are copied,
        // looked up in the source by number n. Flags start at 0 and every other field keeps its
        // default.
        for(int n = 0; n < source.functions.size(); n++) {

            // Functions
            this.functions.add(new LocoFunction(n, n));
            this.setFunctionKind(n, source.getFunctionKind(n));
        }

        Collections.sort(this.functions);
    }

    /**
     * This constructor leaves functions and linkedLocos null. Function and link methods other than
     * unlinkAll need one of the other constructors.
     */
    public Locomotive(String name, int number) {
        this.name = name;
        this.number = number;
    }

    public Locomotive(String name, int number, int speedSteps, int locoType, int functionCount, int flags) {
        // Name
        this.name = name;

        // Address
        this.number = number;

        // Speedsteps
        this.speedSteps = speedSteps;
        this.setLocoTypeFromCode(locoType);
        this.flags = flags;

        // Functions
        this.functions = new ArrayList<LocoFunction>();
        this.linkedLocos = new ArrayList<Locomotive>();

        // Function numbers and orders both run 0..functionCount-1.
        for(int n = 0; n < functionCount; n++) {
            // Functions
            this.functions.add(new LocoFunction(n, n));
        }

        Collections.sort(this.functions);
    }

    public Locomotive(JSONObject obj) throws JSONException {

        // Name
        String loco_name = null;
        String loco_image_name = "";
        String loco_manufacturer = "";
        String loco_manufacturer_id = "";
        String loco_railway_company = "";

        // Locomotive Id
        int loco_id = 0;

        // maximum Speed
        int max_speed = 0;

        // Speedsteps
        int loco_speedsteps = 128;

        // Loco Type
        String loco_type = "";

        // Flags are not part of the JSON and always start at 0.
        this.flags = 0;

        // Functions
        this.functions = new ArrayList<LocoFunction>();
        this.linkedLocos = new ArrayList<Locomotive>();

        // Every key is optional and missing keys keep the defaults above. name stays null when
        // "name" is absent.
        if(obj.has("id")) {loco_id = obj.getInt("id");}
        if(obj.has("name")) {loco_name = obj.getString("name");}
        if(obj.has("maxspeed")) {max_speed = obj.getInt("maxspeed");}
        if(obj.has("speed_steps")) {loco_speedsteps = obj.getInt("speed_steps");}
        if(obj.has("category")) {loco_type = obj.getString("category");}

        if(obj.has("image")) {loco_image_name = obj.getString("image");}
        if(obj.has("manufacturer")) {loco_manufacturer = obj.getString("manufacturer");}
        if(obj.has("manufacturer_id")) {loco_manufacturer_id = obj.getString("manufacturer_id");}
        if(obj.has("railway_company")) {loco_railway_company = obj.getString("railway_company");}

        if(obj.has("imageBytes")) {
            String img_bytes_base64 = obj.getString("imageBytes");

            // java.util.Base64 exists only from API 26. On older devices the image bytes are
            // skipped and image stays null. Invalid Base64 throws IllegalArgumentException, not
            // JSONException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                byte[] img_bytes = Base64.getDecoder().decode(img_bytes_base64);

                image = img_bytes;
            }
        }

        this.locoId = loco_id;
        this.name = loco_name;
        this.maxSpeed = max_speed;
        this.speedSteps = loco_speedsteps;
        this.imageName = loco_image_name;
        this.manufacturer = loco_manufacturer;
        this.manufacturerId = loco_manufacturer_id;
        this.railwayCompany = loco_railway_company;

        // The category strings must match those written by toJson. An absent or unknown category
        // becomes OTHER, never NONE.
        if(loco_type.equals("STEAM")) setLocoTypeFromCode(LocoType.STEAM.getCode());
        else if(loco_type.equals("DIESEL")) setLocoTypeFromCode(LocoType.DIESEL.getCode());
        else if(loco_type.equals("ELECTRIC")) setLocoTypeFromCode(LocoType.ELECTRIC.getCode());
        else if(loco_type.equals("WAGON")) setLocoTypeFromCode(LocoType.WAGON.getCode());
        else if(loco_type.equals("MOTOR_U")) setLocoTypeFromCode(LocoType.MOTOR_UNIT.getCode());
        else if(loco_type.equals("ELECTRIC_U")) setLocoTypeFromCode(LocoType.ELECTRIC_UNIT.getCode());
        else setLocoTypeFromCode(LocoType.OTHER.getCode());

        // Only F0 to F28 are read back, while toJson writes F0 to F68. Entries above F28 are
        // ignored on load.
        int max_functions = 29;

        // set functions
        for(int n = 0; n < max_functions; n++) {

            // Functions
            this.functions.add(new LocoFunction(n, n));


            // The function is added before the lookups below because setFunctionKindCode and
            // setFunctionOn find it by number.
            String funcName = "F" + String.valueOf(n);
            if(obj.has(funcName)) {
                    JSONObject funcObj = obj.getJSONObject(funcName);
                    if(funcObj != null) {
                        // A present Fn entry must hold "type" and "onoff", or getInt/getBoolean
                        // throws JSONException out of the constructor. The cast to byte lets codes
                        // above 127 match getCodeByte. For example, MOVIE (0xE0) is written by
                        // toJson as -32, and both -32 and 224 cast to the same byte. An unknown
                        // type leaves the kind at NONE.
                        this.setFunctionKindCode(n, (byte) funcObj.getInt("type"));
                        this.setFunctionOn(n, funcObj.getBoolean("onoff"));
                    }
            }

        }

        Collections.sort(this.functions);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns Name
     *
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set Flags
     *
     * @param flags
     */
    public void setFlags(int flags) {this.flags = flags;}

    /**
     * Set Function State value
     *
     * @param number
     * @param state
     */
    public void setFunctionState(int number, Boolean state) {
        // Updates every function with this number, while the findFunction-based setters touch only
        // the first match.
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                function.setState(state);
            }
        }
    }

    /**
     * Set Function On value
     *
     * @param number
     * @param on
     */
    public void setFunctionOn(int number, boolean on) {
        LocoFunction function = findFunction(number);
        if(function != null) function.setOn(on);
    }

    /**
     * Set Function Order value
     *
     * @param number
     * @param order
     */
    public void setFunctionOrder(int number, int order) {
        LocoFunction function = findFunction(number);
        if(function != null) function.setOrder(order);
    }

    /**
     * Set Function Momentary
     *
     * @param momentary
     */
    public void setFunctionMomentary(int number, boolean momentary) {
        LocoFunction function = findFunction(number);
        if(function != null) function.setMomentary(momentary);
    }

    /**
     * Set Function Kind
     *
     * @param number
     * @param kind
     */
    public void setFunctionKind(int number, FunctionKind kind) {
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                function.setKind(kind);
            }
        }
    }

    /**
     * Set Function Kind From Code
     * @param number
     * @param code
     */
    public void setFunctionKindCode(int number, byte code) {
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                function.setKindCode(code);
            }
        }
    }

    /**
     * Returns Flags
     *
     * @return
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Recreates the given number of functions in default order
     *
     */
    public void resetFunctions(int count) {
        // The argument is a function count. Numbers and orders reset to 0..count-1, and kinds,
        // states and custom orders are lost.
        functions.clear();

        for(int n = 0; n < count; n++) {
            // Functions
            functions.add(new LocoFunction(n, n));
        }
    }

    /**
     * Returns Function State
     *
     * @param number
     * @return
     */
    public boolean isFunctionState(int number) {
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                return function.getState();
            }
        }

        return false;
    }

    /**
     * Is Function On?
     *
     * @param number
     * @return
     */
    public boolean isFunctionOn(int number) {
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                return function.isOn();
            }
        }

        return false;
    }

    /**
     * Is Function Momentary?
     *
     * @param number
     * @return
     */
    public boolean isFunctionMomentary(int number) {
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                return function.isMomentary();
            }
        }

        return false;
    }

    /**
     * Returns Functions
     *
     * @return
     */
    public List<LocoFunction> getFunctions() {
        return this.functions;
    }

    /**
     * Number of functions
     */
    public int getFunctionCount() {return this.functions.size();}

    /**
     * get Function Order
     * @param number
     * @return
     */
    public int getFunctionOrder(int number) {
        LocoFunction function = this.findFunction(number);
        if(function != null)
            return function.getOrder();

        return 0;
    }

    /**
     * get Function Kind
     * @param number
     * @return
     */
    public FunctionKind getFunctionKind(int number) {
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                return function.getKind();
            }
        }

        // Returns null when no function has this number, whereas getFunctionKindCode returns 0
        // (NONE's code).
        return null;
    }

    /**
     * get Function Kind Code
     * @param number
     * @return
     */
    public byte getFunctionKindCode(int number) {
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                return function.getKindCode();
            }
        }

        return 0;
    }

    /**
     * Returns userData
     *
     * @return
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * Update userData
     *
     * @param data
     */
    public void setUserData(Object data) {
        this.userData = data;
    }

    /**
     * is forward / backward
     *
     * @return
     */
    public boolean isForward() {
        return forward;
    }

    /**
     * Is Inverted
     * @return
     */
    public boolean isInverted() {
        return inverted;
    }

    /**
     * is toggled
     *
     * @return
     */
    public boolean isToggled() {
        return toggled;
    }

    /**
     * toggles toggled status
     * @return
     */
    public boolean toggle() {
        this.toggled = !this.toggled;
        return this.toggled;
    }

    /**
     * Search a Function by number
     *
     * @param number
     * @return
     */
    private LocoFunction findFunction(int number) {
        for(int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            if(function.getNumber() == number) {
                return function;
            }
        }

        return null;
    }

    /**
     * Search for the next function
     * @param current
     * @return
     */
    private LocoFunction findNextFunction(LocoFunction current) {
        if(current == null) return null;
        int current_order = current.getOrder();

        // search function with next order
        for (int i = 0; i < functions.size(); i++) {
            LocoFunction function = functions.get(i);
            int function_order = function.getOrder();

            // This returns the first higher order, which is the adjacent one only while the list
            // is sorted by order.
            if(function_order > current_order){
                return function;
            }
        }

        return null;
    }

    /**
     * Search for the previous function
     * @param current
     * @return
     */
    private LocoFunction findPreviousFunction(LocoFunction current) {
        if(current == null) return null;
        int current_order = current.getOrder();

        // search function with previous order
        for (int i = functions.size() - 1; i >= 0; i--) {
            LocoFunction function = functions.get(i);
            int function_order = function.getOrder();

            // Scanning from the end finds the nearest lower order on a sorted list.
            if(function_order < current_order){
                return function;
            }
        }

        return null;
    }

    /**
     * Set Speedsteps
     *
     * @param speedSteps
     */
    public void setSpeedSteps(int speedSteps) {this.speedSteps = speedSteps;}

    /**
     * Returns number of speedsteps
     * @return
     */
    public int getSpeedSteps() {
        return this.speedSteps;
    }

    /**
     * Set forward direction and fire listener
     * @param forward
     */
    public void setForward(boolean forward) {
         // The listener fires only on a real change and after the field is updated, so the
         // callback sees the new direction.
         boolean changed = this.forward != forward;
        this.forward = forward;
        if(changed && directionListener != null) directionListener.onDirectionChanged(this, forward);
    }

    /**
     * Set forward direction and fire listener
     * @param forward (0x01 = forward, 0x00 = backward)
     */
    public void setForwardFromByte(byte forward) {
        // Only bit 0 counts: 0x03 means forward, 0x02 backward.
        if((forward & 0x01) > 0) setForward(true);
        else setForward(false);
    }

    /**
     * Change Decoder Address
     * @param number
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Returns Decoder Address
     * @return
     */
    public int getNumber() {return this.number;}

    /**
     * Sets decoder inverted
     * @param inverted
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;

        // Unlike setForward, this fires on every call even when the value is unchanged.
        if(valueListener != null) valueListener.onValueChanged(this, inverted);
    }

    /**
     * set toggled
     * @param b
     */
    public void setToggled(Boolean b) {
        this.toggled = b;
    }

    /**
     * Sets Selected
     * @param selected
     */
    public void setSelected(boolean selected) {
        // Set selected Locomotive
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            // Without an active session the selection flag stays as it was.
            this.selected = selected;

            // Send
            commandStation.sendTrainTake(this);
        }
    }

    /**
     * Selected?
     * @return
     */
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Add Locomotive to Station
     */
    public void addToStation() {
        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            commandStation.sendTrainAdd(this);
        }
    }

    /**
     * Push Loco-Data to Station
     */
    public void updateOnStation() {
        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            commandStation.sendTrainControl(this);
        }
    }

    /**
     * Remove from Station
     */
    public void removeFromStation() {
        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            commandStation.sendTrainRemove(this);
        }
    }

    /**
     * Save the Locomotive's data on Station
     */
    public void saveOnStation() {
        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            commandStation.sendTrainSave(this);
        }
    }

    /**
     * Send a function's state
     *
     * @param function
     */
    public void sendFunction(int function) {

        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            commandStation.sendTrainFunction(this, function);
        }
    }

    /**
     * Send image data to Station
     *
     * @param offset
     * @param total
     * @return -1 if no image is set, otherwise 0
     */
    public int sendImage(int offset, int total) {
        // The image check comes first, so -1 means no image even when a session exists. 0 is
        // returned even when there is no session and nothing was sent.
        if(image == null) {
            return -1;
        }

        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            commandStation.sendTrainImageAdd(this, offset, total);
        }

        return 0;
    }


    /**
     * Ask Station for a range of the image
     *
     * @param offset
     * @param length
     */
    public void requestImage(int offset, int length) {
        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        // Nothing is sent for a length of 0 or below.
        if(commandStation != null && length > 0) {
            commandStation.sendTrainImageGet(this, offset, length);
        }
    }

    /**
     * Ask Station for the train's state
     */
    public void requestState() {
        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            commandStation.sendTrainState(this);
        }
    }

    /**
     * Release the train on Station
     */
    public void releaseOnStation() {
        // Send Command to Command Station
        TcsProtocol commandStation = TcsManager.getSession();
        if(commandStation != null) {
            commandStation.sendTrainRelease(this);
        }
    }

    /**
     * Set Locomotive Address
     *
     * @param address
     */
    public void setAddress(int address) {
        this.address = address;
    }

    /**
     * Returns Locomotive Address
     *
     * @return
     */
    public int getAddress() {
        return this.address;
    }

    /**
     * Delete the Image on Station, or only here
     *
     * @param onStation
     */
    public void deleteImage(boolean onStation) {
        TcsProtocol commandStation = TcsManager.getSession();
        // With a session, onStation sends the delete request and keeps the local image. Otherwise,
        // or with no session, only the local image is cleared.
        if(commandStation != null && onStation) {
            commandStation.sendTrainImageDel(this);
        }
        else {
            image = null;
        }
    }

    public void setImage(byte[] data) {
        image = data;
    }

    /**
     * Add Data to Appended Image
     */
    public void appendImage(byte[] data, int offset, int length) {
        // data_len is the size kept before this chunk; an offset of 0 starts a new image and keeps
        // nothing.
        int data_len = 0;
        if(image != null && offset != 0) data_len = image.length;

        // Sanity Checks
        if(offset == 0 || image == null) {
            // An offset of 0 or a missing image starts a fresh buffer sized to this chunk only.
            image = new byte[length];
        }
        else {
            // Copy Array
            image = Arrays.copyOf(image, data_len + length);
        }

        // Sanity Checks
        if(image == null || image.length < data_len + length) {
            // Any failed check drops the whole image rather than keeping a partial one.
            image = null;
            return;
        }

        if(data == null || data.length < data_len + length - offset) {
            image = null;
            return;
        }

        // Add Data
        int src_idx = 0;
        // Offset is a position in the assembled image, and data is always read from index 0.
        // Example: with a 100-byte image, offset 100 and length 50, the buffer grows to 150 and
        // data[0..49] lands at 100..149. In that case data must hold at least 50 bytes.
        for(int n = offset; n < data_len + length; n++) {
            image[n] = data[src_idx ];
            src_idx++;
        }
    }

    /**
     * Returns JSONObject containing Loco data
     */
    public JSONObject toJson() {
        // This must stay the inverse of the category mapping in the JSON constructor. NONE and
        // OTHER both serialize as "OTHER".
        String catString = "";
        switch(this.getLocoType()) {
            case STEAM:
                catString = "STEAM";
                break;
            case DIESEL:
                catString = "DIESEL";
                break;
            case ELECTRIC:
                catString = "ELECTRIC";
                break;
            case WAGON:
                catString = "WAGON";
                break;
            case MOTOR_UNIT:
                catString = "MOTOR_U";
                break;
            case ELECTRIC_UNIT:
                catString = "ELECTRIC_U";
                break;
            case OTHER:
            case NONE:
            default:
                catString = "OTHER";
                break;
        }

        JSONObject json = new JSONObject();
        try {

            json.put("id", locoId);
            json.put("name", name);
            json.put("maxspeed", maxSpeed);
            json.put("speed_steps", speedSteps);
            json.put("category", catString);
            json.put("manufacturer", manufacturer);
            json.put("manufacturer_id", manufacturerId);
            json.put("railway_company", railwayCompany);

            if(image != null) {
                String img_str = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    img_str = Base64.getEncoder().encodeToString(image);
                }
                // Below API 26 img_str stays null, and putting a null value removes the key, so
                // "imageBytes" is left out.
                json.put("imageBytes", img_str);
            }


            // Writes 69 entries whatever the actual function count. Numbers without a function get
            // type 0 and onoff false from the lookup defaults.
            int max_functions = 69;
            for(int n = 0; n < max_functions; n++) {
                String funcName = "F" + String.valueOf(n);
                JSONObject funcObj = new JSONObject();
                // The kind code is stored as a signed byte, so codes from 0x80 up appear as
                // negative numbers, e.g. SOUND_MUTE (0xF3) as -13.
                funcObj.put("type", this.getFunctionKindCode(n));
                funcObj.put("onoff", this.isFunctionOn(n));
                json.put(funcName, funcObj);
            }

        }
        catch (JSONException e) {
            // The exception is recorded and not rethrown. The object built up to that point is
            // still returned.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Set Max Speed and Speed Unit
     * @param maxSpeed
     * @param unit
     */
    public void setMaxSpeedAndUnit(int maxSpeed, int unit) {
        this.maxSpeed = maxSpeed;

        // An unknown unit code keeps the previous unit, while maxSpeed is still replaced.
        for(SpeedUnit speedUnit : SpeedUnit.values()) {
            if(speedUnit.getCode() == unit) {
                this.speedUnit = speedUnit;
            }
        }
    }

    /**
     * Get Maximum Speed
     * @return
     */
    public int getMaxSpeed() {
        return this.maxSpeed;
    }

    /**
     * Get Speed Unit
     * @return
     */
    public SpeedUnit getSpeedUnit() {
        return this.speedUnit;
    }

    /**
     * Sets Loco type from code
     *
     * @param code
     */
    private void setLocoTypeFromCode(int code) {
        // An unknown code keeps the previous type, which is NONE for a fresh object.
        for(LocoType type : LocoType.values()) {
            if(type.getCode() == code) {
                this.locoType = type;
            }
        }
    }

    /**
     * Get Loco type as Byte
     * @return
     */
    public byte getLocoTypeCode() {
        return this.locoType.getCodeByte();
    }

    /**
     * Returns Loco Type Object
     * @return
     */
    public LocoType getLocoType() {
        return this.locoType;
    }

    /**
     * Set loco assigned LocoID
     * @param id
     */
    public void setLocoId(int id) {
        this.locoId = id;
    }

    /**
     * The address that TcsManager.getTrainByAddress and linkLoco look trains up by: the LocoID
     */
    public int getLocoAddress() {
        return this.locoId;
    }

    /**
     * Returns loco assigned LocoID
     * @return
     */
    public int getLocoId() {
        return this.locoId;
    }

    /**
     * get manufacturer
     * @return
     */
    public String getManufacturer() {
        return this.manufacturer;
    }

    /**
     * get getManufacturerId
     * @return
     */
    public String getManufacturerId() {
        return this.manufacturerId;
    }

    /**
     * get Image Name
     * @return
     */
    public String getImageName() {
        return this.imageName;
    }

    /**
     * Get Accessory Image
     * @return
     */
    public byte[] getImage() {
        return image;
    }

    /**
     * Update Locomotive
     *
     * @param name
     * @param speedSteps
     */
    public void update(String name, int speedSteps, int locoType, int funcCount, int flags) {
        this.name = name;
        this.speedSteps = speedSteps;
        this.setLocoTypeFromCode(locoType);

        // new functions continue after the existing ones
        int first_new = this.functions.size();
        // New functions continue numbering after the current size, and the list only grows.
        // Example: with 10 existing and funcCount 16, F10..F15 are added. funcCount 8 adds nothing
        // and keeps all 10.
        int max_idx = funcCount - first_new;
        for(int i = 0; i < max_idx; i++) {
            this.functions.add(new LocoFunction(first_new + i, first_new + i));
        }

        Collections.sort(this.functions);

        this.flags = flags;
    }

    /**
     * Modify Function
     * @param number
     * @param modifier
     */
    public boolean moveFunction(int number, int modifier) {

        LocoFunction current = this.findFunction(number);
        if(current == null) return false;
        // Sorting here is what makes the neighbour searches return the adjacent function.
        Collections.sort(this.functions);

        LocoFunction next = null;
        // Only +1 and -1 are accepted. Any other modifier, or no neighbour at the end of the list,
        // returns false without changes.
        if(modifier == 1) {
            next = this.findNextFunction(current);
            if(next == null) return false;
        }
        else if(modifier == -1) {
            next = this.findPreviousFunction(current);
            if(next == null) return false;
        }
        else {
            // Unknown Modifier
            return false;
        }

        // Switch Order (swap Position)
        int currentOrder = current.getOrder();
        int nextOrder = next.getOrder();

        // Reassign Order
        current.setOrder(nextOrder);
        next.setOrder(currentOrder);

        // Re-sort so that list position follows the swapped orders. Example: when orders 2 and 3
        // swap, the two entries exchange places.
        Collections.sort(this.functions);

        return true;
    }

    /**
     * Get Locomotive Position
     * @return
     */
    public int getPosition() {
        return position;
    }

    /**
     * Returns PDU Data to build TCS Packet
     */
    public byte[] toBytes() {

        // Name
        String train_name = getName();
        // The buffer holds 11 header bytes, the name bytes and 3 trailing bytes. The CRC fills the
        // first two trailing bytes and the last one stays 0. Example: a 5-byte name gives 19
        // bytes, with the name at 11..15, the CRC at 16..17 and byte 18 zero. getBytes uses the
        // platform default charset, so a non-ASCII character can take more than one byte.
        int train_name_len = train_name.getBytes().length;
        byte[] train_name_bytes = train_name.getBytes();

        // set data
        byte[] data = new byte[11+train_name_len+3];

        // Data

        // Loco ID
        data[0] = (byte) (getLocoId() & 0xFF);
        // Multi-byte fields are written low byte first. Example: loco id 300 (0x012C) becomes
        // 0x2C, 0x01. Only the low 16 bits are sent.
        data[1] = (byte) ((getLocoId() >> 8) & 0xFF);

        // Address
        data[2] = (byte) (getNumber() & 0xFF);
        data[3] = (byte) ((getNumber() >> 8) & 0xFF);

        // Train-Typ
        data[4] = getLocoTypeCode();

        // Functions
        data[5] = (byte) getFunctionCount();

        // Speedsteps
        data[6] = (byte) (getSpeedSteps() & 0xFF);

        // max. Speed
        data[7] = (byte)(getMaxSpeed() & 0xFF);
        // Max speed goes out as 16 bits, low byte first. Values above 65535 lose their upper bits.
        data[8] = (byte)((getMaxSpeed() >> 8) & 0xFF);

        //  Geschwindigkeits-Einheit
        data[9] = (byte)(getSpeedUnit().getCodeByte() & 0xFF);

        // Anzahl Zeichen Klartext
        data[10] = (byte) train_name_len;

        // Klartext
        int data_idx = 11;
        // The name starts at index 11, right after its length byte, so its encoded length has to
        // fit in one byte (0..255).
        for(int i = 0; i < train_name_len; i++) {
            data[data_idx] = train_name_bytes[i];
            data_idx++;
        }

        // CRC16
        short crc = TcsProtocol.crc16(data, data_idx);
        // crc16 receives the buffer and the count of bytes filled so far (header plus name). Its
        // 16-bit result is appended low byte first.
        data[data_idx] = (byte) (crc & 0xFF);
        data[data_idx+1] = (byte) ((crc >> 8) & 0xFF);

        return data;
    }

    /**
     * Links another Locomotive
     * @param train_id
     */
    public void linkLoco(short train_id) {
        Locomotive child_loco = TcsManager.getTrainByAddress(train_id);
        if(child_loco != null) {
            // An unknown address is ignored. Linking the same loco twice adds it twice.
            this.linkedLocos.add(child_loco);
            child_loco.setParent(this);
        }
    }

    /**
     * Unlinks a Locomotive
     * @param train_id
     */
    public void unlinkLoco(short train_id) {
        Locomotive loco = TcsManager.getTrainByAddress(train_id);
        if(loco != null) {
            // remove relies on equals, so it drops the first linked loco with the same locoId (or
            // the same number when both ids are 0), not necessarily this instance.
            this.linkedLocos.remove(loco);
            loco.clearParent();
        }
    }

    public void unlinkAll() {
        if(linkedLocos == null) return;

        // Parents are cleared before the list is emptied, because afterwards the children are no
        // longer reachable from here.
        for(int n = 0; n < this.linkedLocos.size(); n++) {
            this.linkedLocos.get(n).clearParent();
        }
        this.linkedLocos.clear();
    }

    /**
     * gets Linked Locomotives
     * @return
     */
    public List<Locomotive> getLinkedLocos() {
        return linkedLocos;
    }

    /**
     * Returns the name
     * @return
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Sets the parent Locomotive
     *
     * @param locomotive
     */
    private void setParent(Locomotive locomotive) {
        this.parent = locomotive;
    }

    /**
     * Clears the parent Locomotive
     */
    private void clearParent() {
        this.parent = null;
    }

    /**
     * Set updated flag
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Returns if Loco is updated
     * @return
     */
    public boolean isChanged() {
        return this.changed;
    }

    @Override
    public int compareTo(Locomotive o) {
        // Ordering uses number while equals prefers locoId, so two locos can compare as 0 without
        // being equal.
        return this.number - o.number;
    }

    @Override
    public boolean equals(Object obj) {
        // When both locoIds are 0, equality falls back to the DCC number. If only one side is 0
        // the ids differ and the result is false, so ids 0 and 5 are never equal even with the
        // same number.
        if(obj == null || !(obj instanceof Locomotive)) {
            return false;
        }
        else if((locoId == 0) && (((Locomotive) obj).locoId == 0)) {
            return number == ((Locomotive)obj).number;
        }
        else if(locoId == ((Locomotive)obj).locoId) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setValueListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setDirectionListener(DirectionListener directionListener) {
        this.directionListener = directionListener;
    }

    /**
     * Sets currentPosition
     * @param p
     */
    public void setPosition(int p) {
        this.position = p;
    }
}
