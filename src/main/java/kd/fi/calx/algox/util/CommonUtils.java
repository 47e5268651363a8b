/*
 * Static helpers used across the costing code: random IDs and bill numbers, an emptiness test,
 * error message lookup, DynamicObject list serialization, set comparison, string and exception
 * formatting, SHA-256 hashing, and resolving a field's path inside an entity. Most methods stand
 * alone. serializerDynamicObjectList and deserializerDynamicObjectList form a pair, and isNull
 * guards the serializer. The two getFieldPath overloads run together: the entity-level one checks
 * that the field exists, and the second climbs entry levels to build the dotted path.
 */
package kd.fi.calx.algox.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class CommonUtils {
	
	/**
	 * Yields the 32 hexadecimal characters of a random UUID with the hyphens removed.
	 */
	public static String getUUID() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}
	
	/**
	 * Drops the first two digits of the current epoch milliseconds and appends seqno with no
	 * separator; for millis 1712345678901 and seqno 7 the result is EXP-123456789017.
	 */
	public static String createEXPBillNo(int seqno) {
		return "EXP-"+String.valueOf(System.currentTimeMillis() ).substring(2)+seqno;
	}
	
	/**
	 * Treats null and zero-length strings, string buffers, collections, object arrays and maps as
	 * empty. A string of spaces is not empty, and neither is an empty primitive array such as
	 * int[], since int[] is not an Object[].
	 */
	public static boolean isNull(Object o) {
		if (o == null) {
			return true;
		}else if (o instanceof String && ((String) o).length() == 0) {
			return true;
		}else if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
			return true;
		}else if (o instanceof List && ((List) o).size() == 0) {
			return true;
		}else if (o instanceof Collection && ((Collection) o).size() == 0) {
			return true;
		}else if (o instanceof Object[] && ((Object[]) o).length == 0) {
			return true;
		}else if (o instanceof Map && ((Map) o).size() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 根据错误码获取错误信息
	 */
	public static String getCodeErrorMessage(ErrorCode errorCode) {
		// The exception is created only to format the code's message; it is never thrown.
		KDException kde = new KDException(errorCode, new Object[] {});
		return kde.getMessage();
	}
	
	/**
	 * 根据错误码获取错误信息
	 */
	public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
		KDException kde = new KDException(errorCode,args);
		return kde.getMessage();
	}

	/**
	 * 将本地缓存中的数据序列化为字符串
	 * 
	 * @param list -本地缓存
	 * @param dt - 数据集实体类型，用于数据序列化时标识字段
	 */
	public static String serializerDynamicObjectList(List<DynamicObject> list, IDataEntityType dt) {
		// Null or empty input gives null rather than an empty JSON array.
		if (isNull(list)) {
			return null;
		}
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		String[] s = DataEntitySerializer.serializerToListString(dt, list, option);
		String persistentStr = SerializationUtils.toJsonString(s);
		return persistentStr;
	}

	/**
	 * 将缓存的json字符串转化为本地缓存
	 * 
	 * @param list - 本地缓存
	 * @param dt  - 数据集实体类型，用于数据序列化时标识字段
	 * @param s  - 需要反序列化的字符串
	 */
	public static List<DynamicObject> deserializerDynamicObjectList(List<DynamicObject> list, IDataEntityType dt, String s) {
		// Fills and returns the very list passed in; dt must match the type used when serializing.
		String[] strArray = SerializationUtils.fromJsonString(s, String[].class);
		DataEntitySerializer.deserializerFromListString(list, dt, strArray);
		return list;
	}
	
	public static List<Long> getIdList(DynamicObjectCollection colls){
		List<Long> idList = new ArrayList<Long>();
		for (DynamicObject obj : colls) {
			idList.add(obj.getLong("id"));
		}
		return idList;
	}
	
	public static DBRoute getCalDBRouteKey(){
		DBRoute key  = new DBRoute("cal");
		return key;
	}
	
	/**
	 * Both null counts as equal, but two empty sets do not. Otherwise the sets are equal when they
	 * have the same size and every element of set2 is in set1; e.g. {1,2} and {2,1} give true, {}
	 * and {} give false.
	 */
	public static boolean isSetEqual(Set set1, Set set2){
		if(set1 == null && set2 == null){
			return true;
		}
		if(set1 == null || set2 == null || set1.size() !=  set2.size() || set1.size() == 0 || set2.size() == 0){
			return false;
		}
		Iterator ite2 = set2.iterator();
		boolean isFullEqual = true;
        while(ite2.hasNext())
        {
            if( !set1.contains(ite2.next()) )
            {
            	isFullEqual = false;
            }
        }
		return isFullEqual;
	}
	
	/**
	 * Removes at most one leading and one trailing comma: ",a,b," becomes "a,b" and ",,a" becomes
	 * ",a".
	 */
	public static String trimComma(String dividebasis) {
		if(dividebasis.startsWith(",")) {
			dividebasis = dividebasis.substring(1, dividebasis.length());
		}
		if(dividebasis.endsWith(",")) {
			dividebasis = dividebasis.substring(0, dividebasis.length()-1);
		}
		return dividebasis;
	}

	public static String getLogMessage(Throwable e) {
		String message = "";
		// A KDBizException yields its message, or its stack trace when the message is empty. Any
		// other throwable, or an empty result, falls through to the stack trace of an Exception
		// wrapping it.
		if (e instanceof KDBizException) {
			KDBizException ex = (KDBizException) e;

			if (!StringUtils.isEmpty(ex.getMessage())) {
				message = ex.getMessage();
			} else {
				message = ExceptionUtils.getExceptionStackTraceMessage(ex);
			}
		}
		if (StringUtils.isEmpty(message)) {
			message = ExceptionUtils.getExceptionStackTraceMessage(new Exception(e));
		}
		return message;
	}

	/**
	 * Hashes the UTF-8 bytes and encodes the 32-byte digest in standard Base64, giving 44
	 * characters; every Java platform must provide SHA-256, so the catch is not expected to run.
	 */
	public static String getSHA256Base64Str(String args) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(args.getBytes(StandardCharsets.UTF_8));
			byte[] computation = digest.digest();
			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException e) {
			throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), args));
		}
	}


	public static String getFieldPath(String entity, String field) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		IDataEntityProperty property = entityType.findProperty(field);
		// A field missing from the entity metadata is reported with a localized message naming the
		// entity's display name, its number and the field.
		if (property == null) {
			String msg = ResManager.loadKDString("“%1$s(%2$s)”未扩展“%3$s”字段，请参考社区文档“核算增加二开字段”处理。", "BalanceDimFieldParser_0", "fi-cal-business", new Object[0]);
			msg = String.format(msg, entityType.getDisplayName(), entityType.getName(), field);
			throw new KDBizException(msg);
		}
		return getFieldPath(field, property.getParent());
	}

	/**
	 * Prefixes the name of each enclosing entry type until a non-entry parent is reached; for
	 * field qty in entry entryentity directly under the main entity, the path is entryentity.qty.
	 */
	public static String getFieldPath(String field, IDataEntityType parentProp) {
		if (parentProp instanceof EntryType) {
			field = parentProp.getName() + "." + field;
			return getFieldPath(field, parentProp.getParent());
		} else {
			return field;
		}
	}

	
}
