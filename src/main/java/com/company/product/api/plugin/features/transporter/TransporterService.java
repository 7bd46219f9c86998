package com.company.product.api.plugin.features.transporter;

import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import java.util.List;

public interface TransporterService {
	ProbeTransporterResponse probeTransporter(ProbeTransporterRequest request) throws GenericException;

	void collectTransporterLogs(CollectTransporterFilesRequest request) throws GenericException;

	void collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws GenericException;

	ProbeHostsResponse probeHosts( TransporterHostInfo engine, List<HostInfo> hosts) throws GenericException;

	ExecuteCommandResponse executeFileIndexing(IndexFilesRequest request) throws GenericException;

	void runPendingTransporterRequest(TransporterHostInfo transporterHostInfo, String requestId) throws GenericException;

	ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws GenericException;

	void uploadFile(UploadFileRequest request) throws GenericException;

	String collectHostInfo(TransporterHostInfo transporterHost) throws GenericException;

	CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest request) throws GenericException;

	void transferFileFromTransporterToVmAgent(FlrCopyFileFromTransporterToVmAgentRequest request) throws GenericException;

	CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHostInfo th, CollectFileLevelInfoRequest request) throws GenericException;

}
