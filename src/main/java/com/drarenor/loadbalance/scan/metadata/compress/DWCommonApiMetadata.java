/*
 * Pairs an API id with a non-empty array of tag bit sets and builds the compressed match key from
 * them; registration flags are fixed to false, the group to "Compress_" and the instance match id
 * to null. Equality compares tag arrays element by element, so objects built from separate arrays
 * with the same contents are equal and merge in a hash set.
 */
package com.drarenor.loadbalance.scan.metadata.compress;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.util.Assert;

/**
 * @Description :用于封装接口元信息
 */

public class DWCommonApiMetadata implements DWAPiMetadata {
	private  String id;
	private  int[] tags;

	/**
	 * Fails on a null id and on a null or zero-length tags array; the array is stored as given,
	 * not copied.
	 */
	public DWCommonApiMetadata(String id,int[] tags) {
		Assert.notNull(id,"apiId must not be null");
		if(ArrayUtils.isEmpty(tags)){
			throw new IllegalArgumentException("tags must not be empty");
		}
		this.id = id;
		this.tags = tags;
	}

	@Override
	public String getAPIid() {
		return id;
	}

	@Override
	public boolean getRegister() {
		return false;
	}

	@Override
	public String getRegisterId() {
		return id;
	}

	@Override
	public String getInstanceMatchId() {
		return null;
	}

	@Override
	public int[] getTags() {
		return tags;
	}

	@Override
	public String group() {
		return "Compress_";
	}

	@Override
	public boolean registerServiceMetadata() {
		return false;
	}

	@Override
	public String getInstanceApi() {
		// Appends each tag after a pipe in array order: id "a1" with tags {3, 8192} gives
		// "a1|3|8192", so the same tags in another order give a different key.
		final StringBuilder stringBuilder = new StringBuilder(id);
		for(int tag:tags){
			stringBuilder.append("|").append(tag);
		}
		return stringBuilder.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DWCommonApiMetadata that = (DWCommonApiMetadata) o;
		return Objects.equals(id, that.id) && Arrays.equals(tags, that.tags);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(id);
		result = 31 * result + Arrays.hashCode(tags);
		return result;
	}

	@Override
	public String toString() {
		return "DWCommonApiMetadata{" +
				"id='" + id + '\'' +
				", tags=" + Arrays.toString(tags) +
				'}';
	}
}
