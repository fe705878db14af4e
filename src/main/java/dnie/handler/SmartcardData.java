/*
 * Holds certificate holder details read from a card and converts them to and from a Base64 string
 * using Java serialization. serialize and deserialize both log failures and return null instead of
 * throwing. deserialize checks each class named in the stream with isExpectedClass. That check
 * admits primitives, String, SmartcardData and its superclasses, and types related to their
 * instance fields.
 */
package dnie.handler;

import android.util.Base64;
import android.util.Log;

import app.smartcard.CardSession;
import app.store.HexBinaryUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class SmartcardData extends CardSession implements Serializable
{
	private String givenName;
	private String familyName;
	private String serialNumber;
	private String issuer;
	private String expiry;

	public String getIssuer ()
	{
		return issuer;
	}

	public String getExpiry ()
	{
		return expiry;
	}

	public String getGivenName ()
	{
		return givenName;
	}

	public String getFamilyName ()
	{
		return familyName;
	}

	public byte [] getSerialNumberBytes()
	{
		// serialNumber is stored as hex text and decoded again on each call.
		return HexBinaryUtils.fromHex(serialNumber);
	}
	
	public String serialize()
	{
		String out = null;
		try
		{
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream ();
			ObjectOutputStream objectOut  = new ObjectOutputStream (byteOut);
			objectOut.writeObject (this);
			objectOut.flush();
			// NO_WRAP keeps the Base64 text on one line; deserialize decodes with the same flag.
			out = new String (Base64.encode(byteOut.toByteArray (), Base64.NO_WRAP));
			objectOut.close ();
			byteOut.close ();
		}
		catch (Exception e)
		{
			Log.e (SmartcardData.class.getSimpleName (), e.getLocalizedMessage (), e);
		}
		return out;
	}
	
	public static SmartcardData deserialize (String data)
	{
		SmartcardData smartcardData = null;
		try
		{
			// A null data string throws here and, like any other failure, makes the method return
			// null.
			byte [] decoded = Base64.decode (data.getBytes (), Base64.NO_WRAP);
			ByteArrayInputStream byteInput = new ByteArrayInputStream (decoded);
			ObjectInputStream objectInput = new ObjectInputStream (byteInput)
			{
				@Override
				protected Class<?> resolveClass (ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					// The class is resolved first and then checked, so a rejected class aborts
					// readObject with InvalidClassException, which the outer catch logs.
					Class<?> resolved = super.resolveClass (desc);
					if (!isExpectedClass (resolved))
					{
						throw new InvalidClassException (desc.getName (), "Unexpected class in serialized smartcard data");
					}
					return resolved;
				}
			};
			smartcardData = (SmartcardData) objectInput.readObject ();
			byteInput.close ();
			objectInput.close ();
		}
		catch (Exception e)
		{
			Log.e (SmartcardData.class.getSimpleName (), e.getLocalizedMessage (), e);
		}	
		return smartcardData;
	}
	
	private static boolean isExpectedClass (Class<?> type)
	{
		// Array descriptors are reduced to their element type, so String[][] is judged as String.
		while (type.isArray ())
		{
			type = type.getComponentType ();
		}
		if (type.isPrimitive () || type == String.class)
		{
			return true;
		}
		// Walks SmartcardData and each superclass below Object. A type matches if it is one of
		// those classes, or if it can be assigned to or from the element type of an instance field
		// that is neither static nor transient.
		for (Class<?> c = SmartcardData.class; c != null && c != Object.class; c = c.getSuperclass ())
		{
			if (c == type)
			{
				return true;
			}
			for (Field field : c.getDeclaredFields ())
			{
				int modifiers = field.getModifiers ();
				if (Modifier.isStatic (modifiers) || Modifier.isTransient (modifiers))
				{
					continue;
				}
				Class<?> fieldType = field.getType ();
				while (fieldType.isArray ())
				{
					fieldType = fieldType.getComponentType ();
				}
				// Example: a field declared as Number would admit Integer in the stream, and an
				// Integer field would admit Number.
				if (fieldType.isAssignableFrom (type) || type.isAssignableFrom (fieldType))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	// Setters
	
	public void setIssuer (String issuer)
	{
		this.issuer = issuer;
	}

	public void setExpiry (String expiry)
	{
		this.expiry = expiry;
	}

	public void setGivenName (String givenName)
	{
		this.givenName= givenName;
	}

	public void setFamilyName (String familyName)
	{
		this.familyName = familyName;
	}

	public void setSerialNumber (String serialNumber)
	{
		this.serialNumber = serialNumber;
	}@Override
	public String toString() 
	{
		// name and alias are not declared in this class; they come from a superclass.
		return "SMARTCARD DATA: Name - " + name + " ;; Identity - " + alias + " ;; SerialNumber - " + serialNumber;
	}
}
