package com.company.product.services.util.operation.model;

import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.OperationService;
import com.company.product.utils.DatetimeUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Operation model represents a custom operation tracked by a progress listener.
 * It manages information regarding operation, which it was created with. It also implements
 * methods for stopping operation and accessing some info.
 *
 */
public class Operation extends DefaultStopListener {
	/** Operation name */
	private String name;

	/** Operation UUID */
	private final String uuid;
	
	/** Progress listener */
	private ProgressListener progressListener;
	
	/** Operation service */
	private OperationService operationService;
	
	/** Date and time of create */
	private final DateTime createTime;
	
	/** Custom properties map which can be used as needed */
	private final Map<String, String> properties = new ConcurrentHashMap<String, String>(0);
	
	
	/**
	 * Constructor which generates UUID and set createTime
	 */
	private Operation() {
		// Every operation built through this constructor gets a fresh random UUID and the current
		// time as its creation time.
		this.uuid = UUID.randomUUID().toString();
		this.createTime = DatetimeUtils.getCurrentDatetime();
	}
	
	
	/**
	 * Constructor with name and progressListener parameters
	 * @param name
	 * @param progressListener
	 */
	public Operation(String name, ProgressListener progressListener) {
		this();
		this.name = name;
		this.progressListener = progressListener;
	}
	
	/**
	 * Constructor with uuid, name and progressListener parameters
	 * @param uuid
	 * @param name
	 * @param progressListener
	 */
	public Operation(String uuid, String name, ProgressListener progressListener) {
		// The caller's uuid is stored unchecked, so uniqueness depends on the caller. createTime
		// is still taken at construction time.
		this.uuid = uuid;
		this.createTime = DatetimeUtils.getCurrentDatetime();
		this.name = name;
		this.progressListener = progressListener;
	}
	
	
	/**
	 * @return operation name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return operation UUID
	 */
	public String getUuid() {
		return this.uuid;
	}

	/**
	 * @return progress listener
	 */
	public ProgressListener getProgressListener() {
		return this.progressListener;
	}
	
	/**
	 * Set progress listener of operation
	 * @param progressListener
	 */
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * @return date and time of create operation
	 */
	public DateTime getCreateTime() {
		return this.createTime;
	}

	/**
	 * Set operation service
	 * @param operationService
	 * @return operation with operation service
	 */
	public Operation setOperationService(OperationService operationService) {
		this.operationService = operationService;
		return this;
	}
	
	/**
	 * @return duration of operation in seconds
	 */
	public int getDurationSeconds() {
		// The result is whole seconds, truncated. For example, 90.9 seconds after creation this
		// returns 90.
		return Seconds.secondsBetween(this.createTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
	}
	
	/**
	 * Stop operation by list of reasons
	 * @param reasons
	 */
	public void stop(String... reasons) {
		// Without a progress listener, stop does nothing and the reasons are dropped.
		if (this.progressListener != null) {
			this.progressListener.stop(reasons);
		}
	}

	/**
	 * Unregister operation from operation service
	 */
	public void unregister() {
		// setOperationService must be called first. Otherwise operationService is null and this
		// throws NullPointerException.
		this.operationService.unregister(this);
	}
	
	/**
	 * Is operation stopped
	 */
	@Override
	public boolean isStopped() {
		// Without a progress listener, the operation never reports itself as stopped.
		return this.progressListener != null && this.progressListener.isStopped();
	}
	
	/**
	 * Adds new property of operation
	 * @param key property key
	 * @param value property value
	 */
	public void addProperty(String key, String value) {
		// ConcurrentHashMap rejects null keys and values, so a null key or value throws
		// NullPointerException. A repeated key overwrites the earlier value.
		this.properties.put(key, value);
	}
	
	/**
	 * Get property value by key
	 * @param key key of property
	 * @return property value
	 */
	public String getProperty(String key) {
		return this.properties.get(key);
	}
	
}
