/*
 * The three fields are set and read only through plain accessors with no checks, so a throttle
 * screen can store its speed bar, train view and function visibility here and read them back
 * later. iconFor searches the FunctionIcon table in declaration order for the given function kind
 * and returns that entry's drawable id, or 0 when no entry matches.
 */
package app.ui;

import app.core.Locomotive;

import com.tcs.app.R;
import com.tcs.app.TrainItemView;
import com.tcs.app.SpeedSeekBar;

/**
 * Holds the UI state of one throttle: the train layout, the train item view and the visibility
 * of its function buttons. It also maps each function kind to its icon.
 */
public class ThrottleState {


    //---------------------------------------------------------------------
    // Data members
    //---------------------------------------------------------------------

    private SpeedSeekBar loco = null;
    /**
     * Null until setTrain is called.
     */
    private TrainItemView train = null;
    /**
     * Starts at 0 and holds whatever value setFunctionsVisibility last received.
     */
    private int functionsVisibility = 0;

    //---------------------------------------------------------------------
    // Function icon handling
    //---------------------------------------------------------------------

    public int iconFor(Locomotive.FunctionKind type) {

        ThrottleState.FunctionIcon[] values;

        // values() returns a new array on each call, so every lookup copies and walks the whole
        // table.
        values = ThrottleState.FunctionIcon.values();

        for (ThrottleState.FunctionIcon o : values) {
            // Kinds are compared by identity, which is exact for enum constants; a null kind
            // matches no entry.
            if (o.getFunctionType() == type) {
                // found it, return the image ID
                return o.getIconRes();
            }
        }

        // 0 is returned for a kind that has no entry in the table.
        return 0;
    }

    /**
     * Each constant pairs one function kind with one drawable, and each kind appears only once, so
     * the first match is the only match.
     */
    private enum FunctionIcon {

        /**
         * NONE and OTHER share the same dot drawable.
         */
        F_NONE(Locomotive.FunctionKind.NONE, R.drawable.dot128_white),
        F_HEADLIGHT(Locomotive.FunctionKind.HEADLIGHT, R.drawable.headlight128_white),
        F_LIGHT(Locomotive.FunctionKind.LIGHT, R.drawable.light128_white),
        F_SOUND(Locomotive.FunctionKind.SOUND, R.drawable.sound128_white),
        F_SOUND1(Locomotive.FunctionKind.SOUND1, R.drawable.megaphone128_white),

        F_DOOR(Locomotive.FunctionKind.DOOR, R.drawable.door128_white),

        F_SMOKE(Locomotive.FunctionKind.SMOKE, R.drawable.smoke128_white),
        F_MOTOR(Locomotive.FunctionKind.MOTOR, R.drawable.motor128_white),

        F_HORN(Locomotive.FunctionKind.HORN, R.drawable.horn128_white),
        F_HORN_SHORT(Locomotive.FunctionKind.HORN_SHORT, R.drawable.horn_short128_white),
        F_HORN_LONG(Locomotive.FunctionKind.HORN_LONG, R.drawable.horn_long128_white),

        F_WHISTLE(Locomotive.FunctionKind.WHISTLE, R.drawable.whistle128_white),

        F_BREAK(Locomotive.FunctionKind.BREAK, R.drawable.break128_white),
        F_PANTOGRAPH(Locomotive.FunctionKind.PANTOGRAPH, R.drawable.pantograph128_white),
        F_FAN(Locomotive.FunctionKind.FAN, R.drawable.fan128_white),
        F_STEAM(Locomotive.FunctionKind.STEAM, R.drawable.steam128_white),
        F_COAL(Locomotive.FunctionKind.COAL, R.drawable.shovel128_white),
        F_COUPLING(Locomotive.FunctionKind.COUPLING, R.drawable.coupling128_white),
        F_SANDING(Locomotive.FunctionKind.SANDING, R.drawable.sanding128_white),
        F_COMPRESSOR(Locomotive.FunctionKind.COMPRESSOR, R.drawable.compressor128_white),

        F_RANDOM(Locomotive.FunctionKind.RANDOM, R.drawable.random128_white),
        F_HALF_SPEED(Locomotive.FunctionKind.HALF_SPEED, R.drawable.half128_white),
        F_DISABLE_SPEED_CURVE(Locomotive.FunctionKind.DISABLE_SPEED_CURVE, R.drawable.curve128_white),

        F_BELL(Locomotive.FunctionKind.BELL, R.drawable.f_bell128_white),
        F_INJECTOR(Locomotive.FunctionKind.INJECTOR, R.drawable.f_injector128_white),
        F_AIR_PUMP(Locomotive.FunctionKind.AIR_PUMP, R.drawable.f_airpump128_white),
        F_WATER_PUMP(Locomotive.FunctionKind.WATER_PUMP, R.drawable.f_waterpump128_white),
        F_GENERATOR(Locomotive.FunctionKind.GENERATOR, R.drawable.f_generator128_white),
        F_VALVE_SQUEAL(Locomotive.FunctionKind.VALVE_SQUEAL, R.drawable.f_valve128_white),
        F_STOCK(Locomotive.FunctionKind.STOCK, R.drawable.f_stock128_white),

        /**
         * The rail entries use drawables from the func256 set instead of the white 128 set.
         */
        F_RAIL_REFLECTOR(Locomotive.FunctionKind.RAIL_REFLECTOR, R.drawable.func256_rail_reflector),
        F_RAIL_HEADLIGHT(Locomotive.FunctionKind.RAIL_HEADLIGHT, R.drawable.func256_rail_headlight),
        F_RAIL_REARLIGHT(Locomotive.FunctionKind.RAIL_REARLIGHT, R.drawable.func256_rail_rearlight),
        F_RAIL_PARKED(Locomotive.FunctionKind.RAIL_PARKED, R.drawable.func256_rail_parked),
        F_RAIL_DRIVER(Locomotive.FunctionKind.RAIL_DRIVER, R.drawable.func256_rail_driver),
        F_RAIL_PASSENGER(Locomotive.FunctionKind.RAIL_PASSENGER, R.drawable.func256_rail_passenger),
        F_RAIL_REFL_HEAD(Locomotive.FunctionKind.RAIL_REFL_HEAD, R.drawable.func256_rail_refl_head),

        F_MOVIE(Locomotive.FunctionKind.MOVIE, R.drawable.movie128_white),
        F_SOUND_PLUS(Locomotive.FunctionKind.SOUND_PLUS, R.drawable.sound_plus128_white),
        F_SOUND_MINUS(Locomotive.FunctionKind.SOUND_MINUS, R.drawable.sound_minus128_white),
        F_SOUND_MUTE(Locomotive.FunctionKind.SOUND_MUTE, R.drawable.sound_mute128_white),

        F_OTHER(Locomotive.FunctionKind.OTHER, R.drawable.dot128_white);

        /**
         * Both fields are set once by the constructor and never changed.
         */
        private Locomotive.FunctionKind functionType;
        private int iconRes;

        public int getIconRes() {
            return iconRes;
        }

        FunctionIcon(Locomotive.FunctionKind type, int res) {
            functionType = type;
            iconRes = res;
        }

        public Locomotive.FunctionKind getFunctionType() {
            return functionType;
        }
    }

    //---------------------------------------------------------------------
    // Getters / Setters
    //---------------------------------------------------------------------

    // getters
    public int getFunctionsVisibility() {
        return functionsVisibility;
    }

    public SpeedSeekBar getLoco() {
        // Null until setLoco is called.
        return loco;
    }

    public TrainItemView getTrain() {
        return train;
    }

    // setters

    public void setFunctionsVisibility(int visibility) {
        // Stored as given with no range check.
        functionsVisibility = visibility;
    }

    public void setLoco(SpeedSeekBar newLoco) {
        loco = newLoco;
    }

    public void setTrain(TrainItemView newTrain) {
        train = newTrain;
    }
}
