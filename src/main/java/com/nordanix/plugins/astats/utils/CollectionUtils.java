/*
 * Copies entries into a caller's map: putFirstN takes up to n entries in the source's iteration
 * order, while putAll reads an array as alternating key, value elements.
 */
package com.nordanix.plugins.astats.utils;

import java.util.Map;

public class CollectionUtils {
	public static <K,V> void putFirstN(Map<K, V> dst, Map<K, V> src, int n)
	{
		// A negative n also copies nothing, since i < n fails on the first entry.
		if(n == 0 || src == null)
		{
			return;
		}
		
		int i = 0;
		for(Map.Entry<K, V> entry : src.entrySet())
		{
			if(i < n)
			{
				dst.put(entry.getKey(), entry.getValue());
			}
			else
			{
				break;
			}
			
			i++;
		}
	}
	
	public static <K> void putAll(Map<K, K> map, K[] keyValuePairs)
	{
		if(keyValuePairs == null)
		{
			return;
		}
		
		// a trailing unpaired element is ignored
		int length = keyValuePairs.length;
		// For 5 elements, length becomes 4, giving pairs at indices 0,1 and 2,3.
		length = length - (length % 2);
		
		for(int i = 0; i < length; i+=2)
		{
			K key = keyValuePairs[i];
			K value = keyValuePairs[i+1];
			
			map.put(key, value);
		}
	}
}
