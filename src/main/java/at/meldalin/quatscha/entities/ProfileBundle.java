/*
 * Decodes one server reply from a DataStream in one of two forms. The single-argument constructor
 * reads a counted list of profiles in the 15138 layout; the two-argument constructor reads a
 * user-info reply whose leading type code selects which fields follow. Fields that the chosen form
 * does not read stay at their defaults, so profiles, authParams and errorMessage can each be null.
 */
package at.meldalin.quatscha.entities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.billing.ActionCommands;
import app.billing.AppConfig;
import stream.DataStream;

public class ProfileBundle {
   private boolean flag;
   private List<Profile> profiles;
   public String errorMessage;
   private ProfileBundle.UserInfoType type;
   private String[] authParams;
   public boolean hasMore;
   public boolean isPremium;
   public boolean isNotified;
   public boolean isBanned;
   public String token;

   public ProfileBundle.UserInfoType getType() {
      return this.type;
   }

   public String[] getAuthParams() {
      return this.authParams;
   }

   public List<Profile> getProfiles() {
      return this.profiles;
   }

   /**
    * True only when an UnknownUser reply's boolean was set; every other reply leaves it false.
    */
   public boolean isRejected() {
      return this.flag;
   }

   public ProfileBundle(DataStream stream) throws IOException {
      int count = stream.readInt();
      this.profiles = new ArrayList();

      for(int index = 0; index < count; ++index) {
         this.profiles.add(new Profile(15138, stream));
      }

   }

   public ProfileBundle(DataStream stream, boolean detailed) throws IOException {
      int typeCode = stream.readInt();
      // Only codes 1, 2 and 4 are accepted; AutoUser is never produced here.
      switch(typeCode) {
      case 1:
         this.type = ProfileBundle.UserInfoType.UnknownUser;
         break;
      case 2:
         this.type = ProfileBundle.UserInfoType.IdentifiedUser;
         break;
      case 4:
         this.type = ProfileBundle.UserInfoType.HttpAuth;
         break;
      default:
         throw new IOException("Unknown UserInfo Type");
      }

      if(this.type == ProfileBundle.UserInfoType.IdentifiedUser) {
         // Stores the key bytes in static AppConfig state and passes the stream to ActionCommands
         // to read the user list, so both must consume exactly their part before the flags that
         // follow.
         AppConfig.encryptedKey = stream.readBytes();
         ActionCommands.readUserList(stream);
         this.isPremium = stream.readBoolean();
         if(this.isPremium) {
            // A premium reply carries one more boolean, read only to keep the stream aligned.
            stream.readBoolean();
         }

         this.isNotified = stream.readBoolean();
         this.isBanned = stream.readBoolean();
      } else if(this.type == ProfileBundle.UserInfoType.HttpAuth) {
         int paramCount = stream.readInt();
         if(paramCount < 0) {
            throw new IOException("Invalid parameter count");
         }

         List<String> params = new ArrayList<>();

         for(int index = 0; index < paramCount; ++index) {
            params.add(stream.readString());
         }

         this.authParams = params.toArray(new String[params.size()]);
      } else if(this.type == ProfileBundle.UserInfoType.UnknownUser) {
         boolean rejected = stream.readBoolean();
         this.flag = rejected;
         // An error message is present only when the reply is not rejected.
         if(!rejected) {
            this.errorMessage = stream.readString();
         }
      }

   }

   public static enum UserInfoType {
      UnknownUser,
      IdentifiedUser,
      AutoUser,
      HttpAuth;
   }
}
