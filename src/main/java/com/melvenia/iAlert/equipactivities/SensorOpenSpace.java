/*
 * Holds one sensor's setup (mounting position, three axis orientation ids, temperature offset,
 * tag, locked and claimed flags) and converts it to and from a fixed 90-byte MessagePack block.
 * serializeData packs the fields into a map under the one-letter keys from mapOfKeys and zero-pads
 * the result. deSerializeData reads such a map into a new instance, leaving any field at its
 * default when its key is missing or has another type. Position and orientation objects are looked
 * up lazily from their ids through the nested SensorPosition and SensorOrientation classes. Those
 * classes build lists of localized names from App.context, which must be ready before any lookup
 * or label call.
 */
package com.melvenia.iAlert.equipactivities;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.template.Templates;
import org.msgpack.type.Value;

public class SensorOpenSpace
{
	/**
	 * Last block produced by serializeData, passed to deSerializeData, or set directly; null until
	 * one of these runs.
	 */
	private byte[]                              openSpaceBytes;

	/**
	 * Cached objects resolved from the id fields below; serialization uses only the ids. Once
	 * cached, a getter keeps returning the object even if its id later changes.
	 */
	public SensorPosition						position;
	public SensorOrientation					orientationTransformationOfX;
	public SensorOrientation					orientationTransformationOfY;
	public SensorOrientation					orientationTransformationOfZ;
	/**
	 * Orientation ids 1 to 5 match the SensorOrientation list, and 0 counts as unset in
	 * areOrientationsSet. The X, Y and Z ids are serialized as one digit each, so each must be a
	 * single digit.
	 */
	public int									positionId;
	public int									orientationTransformationOfXId;
	public int									orientationTransformationOfYId;
	public int									orientationTransformationOfZId;
	public float								temperatureOffset;
	public String								tag;
	public boolean								locked;
	public boolean								claimed;

	/**
	 * Static caches shared by every instance, each filled on first use.
	 */
	private static Map<Integer, String>			label;
	private static ArrayList<SensorOrientation>	allPeripheralOrientations;
	private static ArrayList<SensorPosition>	allPeripheralPositions;

	/**
	 * Builds the id-to-name map once for ids 1 to 5; any other id, including the unset 0, returns
	 * null, which the label getters turn into a default.
	 */
	private static String getLabel(int id)
	{
		if (label == null)
		{
			label = new HashMap<Integer, String>();
			label.put(1, App.context.getResources().getString(R.string.gauge_title_axial));
			label.put(2, App.context.getResources().getString(R.string.gauge_title_radial));
			label.put(3, App.context.getResources().getString(R.string.gauge_title_horizontal));
			label.put(4, App.context.getResources().getString(R.string.gauge_title_vertical));
			label.put(5, App.context.getResources().getString(R.string.gauge_title_tangential));
		}
		return label.get(id);
	}

	public int getPositionId()
	{
		return positionId;
	}

	public void setPositionId(int positionId)
	{
		this.positionId = positionId;
	}

	/**
	 * Falls back to the axial name when the X id has no label, matching
	 * getDefaultOrientationTransformationOfXId.
	 */
	public String getXLabel()
	{
		String label = getLabel(orientationTransformationOfXId);
		return label != null ? label : App.context.getResources().getString(R.string.gauge_title_axial);
	}
	
	/**
	 * The fallback depends on the sensor type: for iAlert3OHS an unlabeled X reads vertical, Y
	 * axial and Z horizontal; for any other type they read axial, horizontal and radial. Example:
	 * X id 0 on an iAlert3OHS gives the vertical name.
	 */
	public String getXLabel(ITTPeripheral.SensorType sensorType)
	{
		String label = getLabel(orientationTransformationOfXId);			
		return label != null ? label : sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() ? App.context.getResources().getString(R.string.gauge_title_vertical) :  App.context.getResources().getString(R.string.gauge_title_axial);
	}

	public String getYLabel()
	{
		String label = getLabel(orientationTransformationOfYId);
		return label != null ? label : App.context.getResources().getString(R.string.gauge_title_horizontal);
	}

	public String getYLabel(ITTPeripheral.SensorType sensorType)
	{
		String label = getLabel(orientationTransformationOfYId);	
		
		return label != null ? label : sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() ? App.context.getResources().getString(R.string.gauge_title_axial) :  App.context.getResources().getString(R.string.gauge_title_horizontal);
	}

	public String getZLabel()
	{
		String label = getLabel(orientationTransformationOfZId);
		return label != null ? label : App.context.getResources().getString(R.string.gauge_title_radial);
	}
	
	public String getZLabel(ITTPeripheral.SensorType sensorType)
	{
		String label = getLabel(orientationTransformationOfZId);	
			
		return label != null ? label : sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() ? App.context.getResources().getString(R.string.gauge_title_horizontal) :  App.context.getResources().getString(R.string.gauge_title_radial);
	}

	

	public int getOrientationTransformationOfXId()
	{
		return orientationTransformationOfXId;
	}

	public void setOrientationTransformationOfXId(int orientationTransformationOfXId)
	{
		this.orientationTransformationOfXId = orientationTransformationOfXId;
	}

	public int getOrientationTransformationOfYId()
	{
		return orientationTransformationOfYId;
	}

	public void setOrientationTransformationOfYId(int orientationTransformationOfYId)
	{
		this.orientationTransformationOfYId = orientationTransformationOfYId;
	}

	public int getOrientationTransformationOfZId()
	{
		return orientationTransformationOfZId;
	}

	public void setOrientationTransformationOfZId(int orientationTransformationOfZId)
	{
		this.orientationTransformationOfZId = orientationTransformationOfZId;
	}

	public float getTemperatureOffset()
	{
		return temperatureOffset;
	}

	public void setTemperatureOffset(float temperatureOffset)
	{
		this.temperatureOffset = temperatureOffset;
	}

	/**
	 * Treats an empty tag like a missing one, so callers only need to check for null.
	 */
	public String getTag()
	{
		if (tag != null && !tag.isEmpty())
		{
			return tag;
		}
		else
		{
			return null;
		}
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public boolean getLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public boolean isClaimed()
	{
		return claimed;
	}

	public void setClaimed(boolean claimed)
	{
		this.claimed = claimed;
	}

	/**
	 * Never returns null, because getPositionWithId turns an unknown id into a placeholder with id
	 * 0; for example positionId 7 yields id 0 with the equipment drive end name.
	 */
	public SensorPosition getPosition()
	{
		if (position == null)
		{
			position = new SensorPosition().getPositionWithId(positionId);
		}

		return position;
	}

	/**
	 * Can return null for an id outside 1 to 5; in that case the field stays null and the lookup
	 * runs again on the next call.
	 */
	public SensorOrientation getOrientationTransformationOfX()
	{
		if (orientationTransformationOfX == null)
		{
			orientationTransformationOfX = new SensorOrientation().getOrientationWithId(orientationTransformationOfXId);
		}

		return orientationTransformationOfX;
	}

	/**
	 * A null argument clears the cached object but leaves the id unchanged.
	 */
	public void setOrientationTransformationOfX(SensorOrientation orientationTransformationOfX)
	{
		this.orientationTransformationOfX = orientationTransformationOfX;
		if (orientationTransformationOfX != null)
		{
			this.orientationTransformationOfXId = orientationTransformationOfX.peripheralOrientationId;
		}
	}		 

	public SensorOrientation getOrientationTransformationOfY()
	{
		if (orientationTransformationOfY == null)
		{
			orientationTransformationOfY = new SensorOrientation().getOrientationWithId(orientationTransformationOfYId);
		}

		return orientationTransformationOfY;
	}

	/**
	 * Needs a non-null argument, because its id is read without a check; the same holds for the Z
	 * setter.
	 */
	public void setOrientationTransformationOfY(SensorOrientation orientationTransformationOfY)
	{
		this.orientationTransformationOfY = orientationTransformationOfY;
		this.orientationTransformationOfYId = orientationTransformationOfY.peripheralOrientationId;
	}

	public SensorOrientation getOrientationTransformationOfZ()
	{
		if (orientationTransformationOfZ == null)
		{
			orientationTransformationOfZ = new SensorOrientation().getOrientationWithId(orientationTransformationOfZId);
		}

		return orientationTransformationOfZ;
	}

	public void setOrientationTransformationOfZ(SensorOrientation orientationTransformationOfZ)
	{
		this.orientationTransformationOfZ = orientationTransformationOfZ;
		this.orientationTransformationOfZId = orientationTransformationOfZ.peripheralOrientationId;
	}

	/**
	 * The defaults are position 1 (equipment drive end), X axial (1), Y horizontal (3) and Z
	 * radial (2), the same names the label getters fall back to.
	 */
	public static int getDefaultPositionId()
	{
		return 1;
	}
	
	public static int getDefaultOrientationTransformationOfXId()
	{
		return 1;
	}
	
	public static int getDefaultOrientationTransformationOfYId()
	{
		return 3;
	}
	
	public static int getDefaultOrientationTransformationOfZId()
	{
		return 2;
	}

	/**
	 * Checks the cached objects rather than the ids, so it returns true only after all four
	 * getters or setters have filled them.
	 */
	public boolean arePositionsAndOrientationsSet()
	{
		if (position != null && orientationTransformationOfX != null && orientationTransformationOfY != null && orientationTransformationOfZ != null)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Checks the ids instead, so it can be true while the cached objects are still null.
	 */
	public boolean areOrientationsSet()
	{
		if (orientationTransformationOfXId != 0 && orientationTransformationOfYId != 0 && orientationTransformationOfZId != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * deSerializeData reads the same letters as literals, so a key changed here must also be
	 * changed there. Bytes beyond 90 are dropped, so short keys leave more room for the tag.
	 */
	public HashMap<String, String> mapOfKeys()
	{
		HashMap<String, String> mapOfKeys = new HashMap<String, String>();
		mapOfKeys.put("positionId", "p");
		mapOfKeys.put("orientationTransformationsOfXYZIds", "i");
		mapOfKeys.put("temperatureOffset", "t");
		mapOfKeys.put("locked", "l");
		mapOfKeys.put("tag", "n");
		mapOfKeys.put("claimed", "c");
		return mapOfKeys;
	}

	/**
	 * Reverses the six pairs into letter-to-name; this works because all six letters differ.
	 */
	public HashMap<String, String> inverseMapOfKeys()
	{
		HashMap<String, String> inverseMapOfKeys = new HashMap<String, String>();

		Iterator<Map.Entry<String, String>> entries = mapOfKeys().entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry<String, String> thisEntry = entries.next();
			String key = thisEntry.getKey();
			String value = thisEntry.getValue();

			inverseMapOfKeys.put(value, key);
		}

		return inverseMapOfKeys;
	}

	/**
	 * Overwrites openSpaceBytes with the new block. An IOException from the MessagePack write
	 * propagates before that field changes.
	 */
	public byte[] serializeData() throws IOException
	{
		Map<String, Object> map = new HashMap<String, Object>();		 
		map.put(mapOfKeys().get("positionId"), positionId);
		// the three orientation ids are packed as the digits of a single integer
		map.put(mapOfKeys().get("orientationTransformationsOfXYZIds"), Integer.valueOf(String.valueOf(orientationTransformationOfXId) + String.valueOf(orientationTransformationOfYId) + String.valueOf(orientationTransformationOfZId)));
		map.put(mapOfKeys().get("temperatureOffset"), temperatureOffset);
		map.put(mapOfKeys().get("locked"), locked);
		map.put(mapOfKeys().get("tag"), tag);
		map.put(mapOfKeys().get("claimed"), claimed);

		MessagePack msgPack = new MessagePack();
		byte[] msgPackBytes = msgPack.write(map);

		// The block is always exactly 90 bytes, whatever the packed length.
		byte[] blankValue = new byte[90];

		// copy into a fixed 90-byte block, zero-padded
		for (int i = 0; i < blankValue.length; i++)
		{
			// If the packed map is longer than 90 bytes the rest is cut off; if shorter, the
			// remainder is filled with zeros.
			if (i < msgPackBytes.length)
			{
				blankValue[i] = msgPackBytes[i];
			}
			else
			{
				blankValue[i] = 0;
			}
		}

		this.openSpaceBytes = blankValue;

		return blankValue;
	}

	public byte[] getOpenSpaceBytes()
	{
		return openSpaceBytes;
	}

	public void setOpenSpaceBytes(byte[] openSpaceBytes)
	{
		this.openSpaceBytes = openSpaceBytes;
	}

	/**
	 * Returns a new instance rather than filling this one. Only this.openSpaceBytes changes, so
	 * the returned object's openSpaceBytes stays null. Input that is not a string-keyed map makes
	 * the read throw.
	 */
	public SensorOpenSpace deSerializeData(byte[] openSpaceBytesIn) throws Exception
	{
		SensorOpenSpace sS = new SensorOpenSpace();

		MessagePack msgPack = new MessagePack();
		Map<String, Value> map = msgPack.read(openSpaceBytesIn, Templates.tMap(Templates.TString, Templates.TValue));

		if (map.get("p") != null && map.get("p").isIntegerValue())
		{
			sS.positionId = map.get("p").asIntegerValue().getInt();
		}		

		// Splits the packed integer back into one digit per axis. For example, 132 gives X=1, Y=3,
		// Z=2, while a two-digit 13 sets X and Y and leaves Z at 0.
		if (map.get("i") != null && map.get("i").isIntegerValue())
		{
			String xyz = String.valueOf(map.get("i").asIntegerValue().getInt());
			final int xyzLength = xyz.length();
			
			if (xyzLength > 0)
			{				
				sS.orientationTransformationOfXId =  Integer.valueOf(xyz.substring(0, 1));
			}			
			if (xyzLength > 1)
			{				
				sS.orientationTransformationOfYId =  Integer.valueOf(xyz.substring(1, 2));
			}			
			if (xyzLength > 2)
			{				
				sS.orientationTransformationOfZId =  Integer.valueOf(xyz.substring(2, 3));
			}								
		}

		// Accepts the offset as an integer or a float, so a packed 2 becomes 2.0f; only one of the
		// two checks can match.
		if (map.get("t") != null && map.get("t").isIntegerValue())
		{
			sS.temperatureOffset = map.get("t").asIntegerValue().getInt();
		}			
		if (map.get("t") != null && map.get("t").isFloatValue())
		{
			sS.temperatureOffset = map.get("t").asFloatValue().getFloat();
		}
		
		if (map.get("l") != null && map.get("l").isBooleanValue())
		{
			sS.locked = map.get("l").asBooleanValue().getBoolean();
		}
		
		// Only a raw (string) value sets the tag; a missing key, nil or any other type leaves it
		// null.
		if (map.get("n") != null && map.get("n").isRawValue())
		{
			sS.tag = map.get("n").asRawValue().getString();
		}
		else
		{
			sS.tag = null;
		}
		
		if (map.get("c") != null && map.get("c").isBooleanValue())
		{
			sS.claimed = map.get("c").asBooleanValue().getBoolean();
		}		

		this.openSpaceBytes = openSpaceBytesIn;
		return sS;
	}


	/**
	 * An orientation id with its localized name. The lookup methods are instance methods that read
	 * the outer static cache, so callers create an empty instance just to call them.
	 */
	public static class SensorOrientation
	{
		public int		  peripheralOrientationId;
		public String	  peripheralOrientationName;

		public SensorOrientation(int peripheralOrientationId, String peripheralOrientationName)
		{
			this.peripheralOrientationId = peripheralOrientationId;
			this.peripheralOrientationName = peripheralOrientationName;
		}

		public SensorOrientation()
		{
		}

		/**
		 * Builds ids 1 to 5 once, using the names from the current resources at that moment.
		 */
		public ArrayList<SensorOrientation> getAllPeripheralOrientations()
		{
			if (allPeripheralOrientations == null)
			{
				allPeripheralOrientations = new ArrayList<SensorOrientation>();

				SensorOrientation axial = new SensorOrientation(1, App.context.getResources().getString(R.string.gauge_title_axial));
				allPeripheralOrientations.add(axial);

				SensorOrientation radial = new SensorOrientation(2, App.context.getResources().getString(R.string.gauge_title_radial));
				allPeripheralOrientations.add(radial);

				SensorOrientation horizontal = new SensorOrientation(3, App.context.getResources().getString(R.string.gauge_title_horizontal));
				allPeripheralOrientations.add(horizontal);

				SensorOrientation vertical = new SensorOrientation(4, App.context.getResources().getString(R.string.gauge_title_vertical));
				allPeripheralOrientations.add(vertical);

				SensorOrientation tangential = new SensorOrientation(5, App.context.getResources().getString(R.string.gauge_title_tangential));
				allPeripheralOrientations.add(tangential);
			}

			return allPeripheralOrientations;
		}

		/**
		 * Linear search that returns the shared cached object, or null when no id matches.
		 */
		public SensorOrientation getOrientationWithId(int peripheralOrientationId)
		{
			for (SensorOrientation peripheralOrientation : getAllPeripheralOrientations())
			{
				if (peripheralOrientation.peripheralOrientationId == peripheralOrientationId)
				{
					return peripheralOrientation;
				}
			}
			return null;
		}

		public boolean isAxial()
		{
			return peripheralOrientationId == 1;
		}

		public boolean isRadial()
		{
			return peripheralOrientationId == 2;
		}

		public boolean isHorizontal()
		{
			return peripheralOrientationId == 3;
		}

		public boolean isVertical()
		{
			return peripheralOrientationId == 4;
		}

		public boolean isTangential()
		{
			return peripheralOrientationId == 5;
		}

		/**
		 * Equality compares ids only and ignores the names.
		 */
		@Override
		public boolean equals(Object peripheralOrientation)
		{
			if (!(peripheralOrientation instanceof SensorOrientation))
			{
				return false;
			}

			return ((SensorOrientation) peripheralOrientation).peripheralOrientationId == this.peripheralOrientationId;
		}
	}

	/**
	 * A mounting position id with its localized name, looked up the same way as orientations.
	 */
	public static class SensorPosition
	{
		public int		  peripheralPositionId;
		public String	  peripheralPositionName;

		public SensorPosition(int peripheralPositionId, String peripheralPositionName)
		{
			this.peripheralPositionId = peripheralPositionId;
			this.peripheralPositionName = peripheralPositionName;
		}

		public SensorPosition()
		{
		}
		
		/**
		 * Builds a fresh, uncached list on each call: iAlert3 gets ids 1 to 4 and 9, iAlert3OHS
		 * gets only 5, and any other type gets an empty list.
		 */
		public ArrayList<SensorPosition> getAllAvailablePeripheralPositions(ITTPeripheral.SensorType sensorType)
		{
			ArrayList<SensorPosition> allPeripheralPositions = new ArrayList<SensorPosition>();

			if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
			{
				allPeripheralPositions.add(new SensorPosition(1, App.context.getResources().getString(R.string.eq_drive_end)));
				allPeripheralPositions.add(new SensorPosition(2, App.context.getResources().getString(R.string.eq_non_drive_end)));
				allPeripheralPositions.add(new SensorPosition(3, App.context.getResources().getString(R.string.motor_drive_end)));
				allPeripheralPositions.add(new SensorPosition(4, App.context.getResources().getString(R.string.motor_non_drive_end)));
				allPeripheralPositions.add(new SensorPosition(9, App.context.getResources().getString(R.string.position_other)));
			}
			else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
			{
				allPeripheralPositions.add(new SensorPosition(5, App.context.getResources().getString(R.string.oil_reservoir)));
			}

			return allPeripheralPositions;
		}

		/**
		 * Cached list of ids 1, 2, 3, 4, 5 and 9, covering every sensor type.
		 */
		public ArrayList<SensorPosition> getAllPeripheralPositions()
		{
			if (allPeripheralPositions == null)
			{
				allPeripheralPositions = new ArrayList<SensorPosition>();

				SensorPosition equipmentDriveEnd = new SensorPosition(1, App.context.getResources().getString(R.string.eq_drive_end));
				allPeripheralPositions.add(equipmentDriveEnd);

				SensorPosition equipmentNonDriveEnd = new SensorPosition(2, App.context.getResources().getString(R.string.eq_non_drive_end));
				allPeripheralPositions.add(equipmentNonDriveEnd);

				SensorPosition motorDriveEnd = new SensorPosition(3, App.context.getResources().getString(R.string.motor_drive_end));
				allPeripheralPositions.add(motorDriveEnd);

				SensorPosition motorNonDriveEnd = new SensorPosition(4, App.context.getResources().getString(R.string.motor_non_drive_end));
				allPeripheralPositions.add(motorNonDriveEnd);
				
				SensorPosition oilReservoir = new SensorPosition(5, App.context.getResources().getString(R.string.oil_reservoir));
				allPeripheralPositions.add(oilReservoir);

				SensorPosition other = new SensorPosition(9, App.context.getResources().getString(R.string.position_other));
				allPeripheralPositions.add(other);
			}

			return allPeripheralPositions;
		}

		/**
		 * Starts from a new placeholder with id 0 and the equipment drive end name, and returns it
		 * unless an id matches.
		 */
		public SensorPosition getPositionWithId(int peripheralPositionId)
		{
			SensorPosition returnValue = new SensorPosition(0, App.context.getResources().getString(R.string.eq_drive_end));
			for (SensorPosition peripheralPosition : getAllPeripheralPositions())
			{
				if (peripheralPosition.peripheralPositionId == peripheralPositionId)
				{
					returnValue = peripheralPosition;
					break;
				}
			}

			return returnValue;
		}

		public String getPeripheralPositionName()
		{
			return peripheralPositionName;
		}

		/**
		 * No list entry has id 0, so this always returns a new placeholder, which is equal by id
		 * to any other placeholder.
		 */
		public SensorPosition getDefaultEquipmentDriveEndPosition()
		{
			return getPositionWithId(0);
		}

		public SensorPosition getEquipmentDriveEndPosition()
		{
			return getPositionWithId(1);
		}

		public SensorPosition getEquipmentNonDriveEndPosition()
		{
			return getPositionWithId(2);
		}

		public SensorPosition getMotorDriveEndPosition()
		{
			return getPositionWithId(3);
		}

		public SensorPosition getMotorNonDriveEndPosition()
		{
			return getPositionWithId(4);
		}
		
		public SensorPosition getOtherPosition()
		{
			return getPositionWithId(9);
		}

		/**
		 * The driven side covers ids 0, 1 and 2, and the driver side covers 3 and 4; ids 5 and 9
		 * belong to neither.
		 */
		public boolean isPositionForDriven()
		{
			return this.equals(getDefaultEquipmentDriveEndPosition()) || this.equals(getEquipmentDriveEndPosition()) || this.equals(getEquipmentNonDriveEndPosition());
		}

		public boolean isPositionForDriver()
		{
			return this.equals(getMotorDriveEndPosition()) || this.equals(getMotorNonDriveEndPosition());
		}
		
		/**
		 * True only for id 0, meaning a position that came from an unmatched lookup.
		 */
		public boolean isPositionDefault()
		{				
			return this.equals(getDefaultEquipmentDriveEndPosition());
		}

		/**
		 * Equality compares ids only, which the isPosition checks rely on to compare against the
		 * lookup results.
		 */
		@Override
		public boolean equals(Object peripheralPosition)
		{
			if (!(peripheralPosition instanceof SensorPosition))
			{
				return false;
			}

			return ((SensorPosition) peripheralPosition).peripheralPositionId == this.peripheralPositionId;
		}
	}
}
