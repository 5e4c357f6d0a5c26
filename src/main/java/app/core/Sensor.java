/*
 * Models a sensor identified by an id and a bus type, and holds a list of typed extra values for
 * it. Sensors are kept in the shared list returned by TcsManager.getSensors(). addSensor uses
 * findSensor to look for a sensor with the same id and type, and either updates that sensor's
 * active state or appends the new one. setExtra maps a raw code to an extra type and passes it to
 * putExtra, which uses findExtra so each extra type is stored once. Sensors sort by type code,
 * then by id.
 */
package app.core;

import com.tcs.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sensor implements Serializable, Comparable<Sensor> {

    private int sensorId = 0;
    private boolean active;
    /**
     * This default is kept when setType gets a code that matches no constant, so code 7 leaves the
     * sensor typed SENSOR_TYPE_ALL.
     */
    private SensorType type = SensorType.SENSOR_TYPE_ALL;
    private List<SensorExtra> extras = new ArrayList<SensorExtra>();

    public enum SensorType
    {
        SENSOR_TYPE_ALL(0, "-----"),
        SENSOR_TYPE_S88(1, "S88"),
        SENSOR_TYPE_RSBUS(2, "RS-BUS"),
        SENSOR_TYPE_RAILCOM(3, "RailCom");

        private int code;
        private String label;

        private SensorType(int sensorType, String text) {
            code = sensorType;
            label = text;
        }

        /**
         * The codes 0 to 3 survive the byte cast unchanged, so findSensorByCode can compare the
         * result with an int type.
         */
        public byte getCodeByte() {
            return (byte)code;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() { return label; }
    }
	
	public static class SensorExtra implements Serializable
	{
		private SensorExtraType type = SensorExtraType.SENSOR_XTRA_TYPE_NONE;
		private int value;
		
		public SensorExtra(SensorExtraType type, int value) {
			this.type = type;
			this.value = value;
		}

		public int getValue() {
			return value;
		}
		
		public void setValue(int value) {
			this.value = value;
		}
		
		public enum SensorExtraType
		{
			SENSOR_XTRA_TYPE_NONE(0, 0),
			SENSOR_XTRA_TYPE_ADDR(1, R.string.SensorXtraAddr);
			
			private int code;
			private int textResId;
			
			private SensorExtraType(int code, int textResId) {
				this.code = code;
				this.textResId = textResId;
			}
			
			public int getCode() {
				return code;
			}
		}		
	}
	
	/**
	 * Only an active value of 1 marks the sensor active. The constructor sets the flag directly,
	 * so it does not clear extras.
	 */
	public Sensor(int sensorId, int type, int active) {
		this.setSensorId(sensorId);
		this.setType(type);		
		this.setActiveFlag(active);
	}

	/**
	 * Deactivating a sensor also drops all of its extras, such as an address set earlier.
	 */
	private void setActive(boolean active) {
		this.active = active;
		if (!active) {
			if (this.extras != null) {
				this.extras.clear();
			}
		}
	}

	private void setType(int type) {
		// The loop has no break. The codes are distinct, so at most one constant matches.
		for (SensorType t : SensorType.values()) {
			if (t.getCode() == type)
				this.type = t;
		}
	}

	/**
	 * Returns false when a sensor with the same id and type is already stored. That stored sensor
	 * only takes over the active state of the new one and is not replaced.
	 */
	public static boolean addSensor(Sensor sensor) {
		Sensor existing = findSensor(sensor.getSensorId(), sensor.getType());

		TcsManager.getLogger().log(Logger.LogLevel.LOG_WARNING, "SENSOR", "Adding sensor type " + sensor.type + " ID: " + sensor.sensorId);
		if (existing != null) {
			existing.setActive(sensor.getActive());
			return false;
		} else {
			if (TcsManager.getSensors() != null) {
				TcsManager.getSensors().add(sensor);
			}
			return true;
		}
	}

	public static Sensor findSensorByCode(int port, int type) {
		if (TcsManager.getSensors() == null)
			return null;

		for (int i = 0; i < TcsManager.getSensors().size(); i++) {
			Sensor s = TcsManager.getSensors().get(i);
			// For example, findSensorByCode(5, 2) returns the RS-BUS sensor with id 5.
			if (s.getSensorId() == port && s.getType().getCodeByte() == type)
				return s;
		}
		return null;
	}

	public static Sensor findSensor(int port, SensorType type) {
		if (TcsManager.getSensors() == null)
			return null;

		for (int i = 0; i < TcsManager.getSensors().size(); i++) {
			Sensor s = TcsManager.getSensors().get(i);
			if (s.getSensorId() == port && s.getType() == type)
				return s;
		}
		return null;
	}

	private void setSensorId(int sensorId) {
		this.sensorId = sensorId;
	}

	private void setActiveFlag(int activeFlag) {
		if (activeFlag == 1)
			this.active = true;
		else
			this.active = false;
	}
	
	public void setExtra(int type, int value) {
		SensorExtra.SensorExtraType xtraType = null;

		// An unknown code leaves xtraType null, and the value is ignored.
		for (SensorExtra.SensorExtraType t : SensorExtra.SensorExtraType.values()) {
			if (t.getCode() == type) {
				xtraType = t;
				break;
			}
		}
		
		if (xtraType != null) {
			this.putExtra(xtraType, value);
		}
	}

	public void putExtra(SensorExtra.SensorExtraType type, int value) {
		if (this.extras == null)
			return;
		
		SensorExtra existing = this.findExtra(type);		
		if (existing == null)
			this.extras.add(new SensorExtra(type, value));
		else
			existing.setValue(value);
	}
	
	// Orders by sensor type first, then by sensor id
	@Override
	public int compareTo(Sensor another) {
		// The result is negative, zero or positive by subtraction. Comparing S88 (1) with RS-BUS
		// (2) gives -1. Equal types fall back to the id difference, for example 12 - 4 = 8.
		int tDiff = this.type.getCode() - another.type.getCode();
		int sDiff = this.sensorId - another.sensorId;
		return (tDiff == 0)?sDiff:tDiff;
	}
	
	public SensorExtra findExtra(SensorExtra.SensorExtraType type) {		
		if (this.extras == null)
			return null;
		
		for (int i = 0; i < this.extras.size(); i++) {
			SensorExtra extra = this.extras.get(i);
			if (extra.type == type)
				return extra;
		}
		
		return null;
	}

	public int getSensorId() {
		return sensorId;
	}

	public boolean getActive()
	{
		return this.active;
	}
	
	public SensorType getType() {
		return type;
	}

	public void notifyListener(byte state) {
		// The state byte is passed on unchanged. Nothing is sent while there is no session.
		TcsProtocol p = TcsManager.getSession();
		
		if (p != null) {
			p.sendSensorConfig(this, state);
		}
	}
}
