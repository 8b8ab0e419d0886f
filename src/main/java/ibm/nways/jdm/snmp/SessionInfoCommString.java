package ibm.nways.jdm.snmp;

import ibm.nways.jdm.common.OctetString;

/**
 * A community session's security info: the communities for get and for set requests.
 */
public class SessionInfoCommString {
   OctetString getCommunityNameOctet;
   OctetString setCommunityNameOctet;

   SessionInfoCommString(String getCommunity, String setCommunity) {
      getCommunityNameOctet = new OctetString(getCommunity.getBytes());
      setCommunityNameOctet = new OctetString(setCommunity.getBytes());
   }
}
