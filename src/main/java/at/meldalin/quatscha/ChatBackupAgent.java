/*
 * Carries one saved setting, the login mode stored under preference "lome", through the platform's
 * key/value backup. onBackup writes it as entity "LM" holding a single int and records the same
 * int as the new state. onRestore reads "LM" back into the preference and skips any other entity.
 * Only positive values are saved or restored, so the -1 default, meaning no mode stored, never
 * overwrites a device's setting.
 */
package at.meldalin.quatscha;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import app.billing.AppConfig;
import app.billing.Logger;

public class ChatBackupAgent extends BackupAgent
{
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
	{
		Logger.logInfo("ChatBackupAgent onBackup called " + oldState);
		QuatschaApp.trackEvent("backup", "onBackup", "", 0);
		try
		{
			int loginmodus = AppConfig.getPrefs().getInt("lome", -1);
			if (loginmodus > 0)
			{
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				DataOutputStream dd = new DataOutputStream(bs);
				// Example: mode 2 becomes four bytes written by DataOutputStream, so the entity
				// header carries length 4.
				dd.writeInt(loginmodus);
				dd.close();
				Logger.logInfo("ChatBackupAgent onBackup save loginmethode " + loginmodus);

				byte[] buffer = bs.toByteArray();
				int len = buffer.length;
				data.writeEntityHeader("LM", len);
				data.writeEntityData(buffer, len);

				// The state file gets the same int, so the backup system has a record of what this
				// pass saved.
				FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
				DataOutputStream out = new DataOutputStream(outstream);
				out.writeInt(loginmodus);
				out.close();
			}
		}
		catch (Exception ex)
		{
			Logger.logError("", ex);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
	{
		Logger.logInfo("ChatBackupAgent onRestore called " + data + " " + appVersionCode);
		QuatschaApp.trackEvent("backup", "onRestore", "", 0);
		int loginmodus = -1;
		try
		{
			while (data.readNextHeader())
			{
				String key = data.getKey();
				int dataSize = data.getDataSize();

				if ("LM".equals(key))
				{
					byte[] buffer = new byte[dataSize];

					// Read the entity's data from the data stream
					data.readEntityData(buffer, 0, dataSize);

					ByteArrayInputStream baStream = new ByteArrayInputStream(buffer);
					DataInputStream inData = new DataInputStream(baStream);
					loginmodus = inData.readInt();
					Logger.logInfo("ChatBackupAgent onRestore got loginmethode " + loginmodus);
					// Non-positive values are read but ignored, which leaves the existing
					// preference untouched.
					if (loginmodus > 0)
					{
						QuatschaApp.trackEvent("backup", "onRestore_" + loginmodus, "", 0);
						AppConfig.setIntPref("lome", loginmodus);
					}
					inData.close();
				}
				else
				{
					data.skipEntityData();
				}
			}

			// Written only once a positive mode was restored, matching the state that onBackup
			// would produce.
			if (loginmodus > 0)
			{
				FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
				DataOutputStream out = new DataOutputStream(outstream);
				out.writeInt(loginmodus);
				out.close();
			}
		}
		catch (Exception ex)
		{
			// Any exception ends processing at that point; it is logged and never rethrown to the
			// backup system.
			Logger.logError("", ex);
		}
	}
}
