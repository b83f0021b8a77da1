/*
 * The constructor returns only once S3Proxy reports STARTED, and every path on the STS server goes
 * to assumeRole.
 */
package com.lanteza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Stand-ins, never part of the program: Amazon S3 is S3Proxy over a folder (a bucket is a
 * sub-folder, an object a file), accepting one key pair; AWS STS is a small AssumeRole server
 * that answers with that key pair, a fresh session token and an expiry of now plus the asked
 * duration. Both listen on 127.0.0.1.
 */
public class StandIns
{
	public static final String ACCESS_KEY = "standin-access-key";
	public static final String SECRET_KEY = "standin-secret-key";

	private final S3Proxy s3Proxy;
	private final HttpServer sts;

	public StandIns(File folder, int s3Port, int stsPort) throws Exception
	{
		Properties overrides = new Properties();
		overrides.setProperty("jclouds.filesystem.basedir", folder.getAbsolutePath());
		BlobStoreContext context = ContextBuilder.newBuilder("filesystem").credentials(ACCESS_KEY, SECRET_KEY).overrides(overrides).buildView(BlobStoreContext.class);
		s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:" + s3Port))
			.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY, SECRET_KEY).ignoreUnknownHeaders(true).build();
		s3Proxy.start();
		while (!AbstractLifeCycle.STARTED.equals(s3Proxy.getState()))
			Thread.sleep(10);

		sts = HttpServer.create(new InetSocketAddress("127.0.0.1", stsPort), 0);
		sts.createContext("/", StandIns::assumeRole);
		sts.start();
	}

	public String getS3Endpoint()
	{
		return "http://127.0.0.1:" + s3Proxy.getPort();
	}

	public String getStsEndpoint()
	{
		return "http://127.0.0.1:" + sts.getAddress().getPort();
	}

	private static void assumeRole(HttpExchange exchange) throws java.io.IOException
	{
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}

		String ns = "xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"";
		String requestId = "<RequestId>" + UUID.randomUUID() + "</RequestId>";
		String roleArn = params.get("RoleArn");
		String body;
		int status = 200;
		// Unlike AWS STS, which requires a signed request and a RoleSessionName and rejects
		// durations under 900 seconds, this stub checks only Action and RoleArn, so a missing
		// session name yields "standin:null".
		if (!"AssumeRole".equals(params.get("Action")) || roleArn == null)
		{
			status = 400;
			body = "<ErrorResponse " + ns + "><Error><Type>Sender</Type><Code>ValidationError</Code>"
				+ "<Message>AssumeRole with a RoleArn is all this stand-in answers</Message></Error>" + requestId + "</ErrorResponse>";
		}
		else
		{
			Instant expiration = Instant.now().plusSeconds(Long.parseLong(params.getOrDefault("DurationSeconds", "3600")));
			body = "<AssumeRoleResponse " + ns + "><AssumeRoleResult><Credentials>"
				+ "<AccessKeyId>" + ACCESS_KEY + "</AccessKeyId><SecretAccessKey>" + SECRET_KEY + "</SecretAccessKey>"
				+ "<SessionToken>" + UUID.randomUUID() + "</SessionToken><Expiration>" + expiration + "</Expiration></Credentials>"
				+ "<AssumedRoleUser><AssumedRoleId>standin:" + params.get("RoleSessionName") + "</AssumedRoleId><Arn>" + roleArn + "</Arn></AssumedRoleUser>"
				+ "</AssumeRoleResult><ResponseMetadata>" + requestId + "</ResponseMetadata></AssumeRoleResponse>";
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	// args: the folder (a bucket a sub-folder), the S3 port, the STS port
	public static void main(String[] args) throws Exception
	{
		StandIns standIns = new StandIns(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("S3 stand-in: " + standIns.getS3Endpoint() + " over " + new File(args[0]).getAbsolutePath());
		System.out.println("STS stand-in: " + standIns.getStsEndpoint());
		System.out.println("key pair: " + ACCESS_KEY + " / " + SECRET_KEY);
	}
}
