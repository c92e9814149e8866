/*
 * Lets Weex JavaScript call into native code. Several calls are logged and passed on unchanged,
 * with their callback, to the weixin and uniapp classes. Others open system settings screens, or
 * run FFmpeg edits on a video or audio file. ffmpeg builds a command from options.opt and runs it
 * asynchronously. A background thread polls FFmpeg's -progress file and sends progress until
 * md.ffmpegRun drops to 0. The completion callback then answers the shared uniapp.ffmpegCallback.
 * onActivityResult turns results for request codes 100 to 104 into JSON answers on
 * uniapp.jsCallback, using getPath to turn content URIs into file paths. Answers carry code "1"
 * for success and "0" for failure or progress.
 */
package com.md.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Locale;
import java.util.Random;

/**
 * Jobs and pending picker answers are tracked in single shared fields of uniapp and md rather than
 * in this instance, so a new call overwrites whatever an earlier one left there.
 */
public class main extends WXModule{

	/**
	 * Like the other methods that only log and forward, this hands the JS options object and
	 * callback over as they are; the answer comes from weixin.share, not from here.
	 */
	@JSMethod(uiThread=false)
	public void shareWx(JSONObject options,JSCallback callback){
		Log.e("shareWx",options.toString());
		weixin.share(options,callback);
	}

	@JSMethod(uiThread=false)
	public void wxpay(JSONObject options,JSCallback callback){
		Log.e("wxpay",options.toString());
		weixin.wxpay(options,callback);
	}

	@JSMethod(uiThread=false)
	public void launchWxmini(JSONObject options,JSCallback callback){
		Log.e("launchWxmini",options.toString());
		weixin.launchMini(options,callback);
	}

	@JSMethod(uiThread=false)
	public void login(JSONObject options,JSCallback callback){
		Log.e("uniappLogin",options.toString());
		uniapp.login(options,callback);
	}

	@JSMethod(uiThread=false)
	public void logout(JSONObject options,JSCallback callback){
		Log.e("uniappLogout",options.toString());
		uniapp.logout(options,callback);
	}

	@JSMethod(uiThread=false)
	public void syncLocation(JSONObject options,JSCallback callback){
		Log.e("uniappLocation",options.toString());
		uniapp.syncLocation(options,callback);
	}

	/**
	 * md.act is assigned before startActivity uses it. FLAG_ACTIVITY_NEW_TASK is set on the
	 * intent, and nothing is reported back, so this method takes no callback.
	 */
	@JSMethod(uiThread=false)

    public void gotoLocServiceSetting() {
		md.act=md.getCurrentActivity();
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		md.act.startActivity(intent); 
	}
	/**
	 * Same pattern as the location settings method, with the Wi-Fi settings action.
	 */
	@JSMethod(uiThread=false)
    public void gotoWifiServiceSetting() {
		md.act=md.getCurrentActivity();
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		md.act.startActivity(intent); 
	}
	/**
	 * md.act is assigned first, as in the settings methods, and then uniapp.showActivity is called
	 * with no arguments.
	 */
	@JSMethod(uiThread=false)
    public void gotoAutoBootActivity() {
		md.act=md.getCurrentActivity();
		uniapp.showActivity();
	}

	/**
	 * Only the callback is passed on; md.act is refreshed first, as in the settings methods.
	 */
	@JSMethod(uiThread=false)
    public void checkIgnoringBatteryOptimizations(JSCallback callback) {
		md.act=md.getCurrentActivity();
		uniapp.checkIgnoringBatteryOptimizations(callback);
	}

	@JSMethod(uiThread=false)
	public void getVideooncepic(JSONObject options,JSCallback callback){
		Log.e("getVideooncepic",options.toString());
		uniapp.getVideooncepic(options,callback);
	}

	/**
	 * Unlike the other forwarders, this also refreshes md.act and passes the Weex instance context
	 * on to uniapp.chooseFile.
	 */
	@JSMethod(uiThread=false)
	public void chooseFile(JSONObject options,JSCallback callback){
		Log.e("chooseFile",options.toString());
		md.act=md.getCurrentActivity();
		uniapp.chooseFile(options,callback,this.mUniSDKInstance.getContext());
	}

	/**
	 * Runs on the UI thread, so long work is handed off: FFmpeg.executeAsync runs the command and
	 * a new thread polls progress. Every message goes to the same JS callback. Notices and
	 * progress use invokeAndKeepAlive so the callback stays usable, and the final result uses
	 * invoke.
	 */
	@JSMethod(uiThread = true)
	public void ffmpeg(JSONObject options,JSCallback callback){

		// The callback is kept in a shared field so the ffmpeg completion callback can reach it.
		// A second call before the first finishes replaces it.
		uniapp.ffmpegCallback=callback;
		// path must name an existing file; otherwise the job ends at once with code 0 and the
		// shared callback is cleared.
		String path=options.getString("path");
        File target=new File(path);
        if(!target.exists()){

			JSONObject data1=new JSONObject();
			data1.put("code","0");
			data1.put("msg","文件不存在,path="+path);
			uniapp.ffmpegCallback.invoke(data1);
			uniapp.ffmpegCallback=null;

		}else{

			// The output goes beside the source with a timestamp suffix. For example,
			// "/x/clip.mov" becomes "/x/clip_<millis>_out.mp4".
			String outPath=path.substring(0, path.lastIndexOf('.'))+"_"+System.currentTimeMillis()+"_out.mp4";
			uniapp.outputVideoPath =outPath;
			// clipmusic writes an .mp3 into the app's external cache directory instead of beside
			// the source.
			if(options.getString("opt").equals("clipmusic")){
				uniapp.outputVideoPath =mUniSDKInstance.getContext().getExternalCacheDir().getPath()+"/"+System.currentTimeMillis()+"_out.mp3";
			}
			Log.e("ffmpeg","outputVideoPath="+uniapp.outputVideoPath);

			// One fixed progress file serves every job, so two jobs running together would write
			// to the same file.
			String logPath=mUniSDKInstance.getContext().getExternalCacheDir().getPath()+"/"+"progress.log";
			File progressFile=new File(logPath);

			// The file is reset before each run, so the poller does not read out_time values left
			// by an earlier job. An existing file is truncated; a missing one is created, and the
			// outcome is sent as a keep-alive notice with code 0.
			try{
				if(!progressFile.exists()){
					if (progressFile.createNewFile()) {
						JSONObject data1=new JSONObject();
						data1.put("code","0");
						data1.put("msg","ffmpeg日志创建成功");
						uniapp.ffmpegCallback.invokeAndKeepAlive(data1);
					}else{
						JSONObject data1=new JSONObject();
						data1.put("code","0");
						data1.put("msg","ffmpeg日志创建失败");
						uniapp.ffmpegCallback.invokeAndKeepAlive(data1);
					}
	            }else{
					FileOutputStream fileOutputStream = new FileOutputStream(progressFile);
	                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
	                BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
	                bufferedWriter.write("");
	                bufferedWriter.close();
	            }
			}catch(Exception e) {
				e.printStackTrace();
				JSONObject data1=new JSONObject();
				data1.put("code","0");
				data1.put("msg","ffmpeg日志重构失败");
				uniapp.ffmpegCallback.invokeAndKeepAlive(data1);
			}

			// Only clipmusic sets a clip length; clearing it here drops one left by a failed clip.
			md.clipduration=0;
			// Each command passes -progress logPath so FFmpeg writes key=value progress blocks
			// into the polled file; the output path comes last.
			String[] complexCommand=null;

			if(options.getString("opt").equals("resize")){

				// -s takes WIDTHxHEIGHT, so width 720 and height 1280 give "720x1280". The video
				// is re-encoded with libx264 at 30 fps and 2000k bitrate.
				complexCommand= new String[] {"-i",path,"-s",options.getString("width")+"x"+options.getString("height"),"-r","30","-b:v","2000k","-c:v","libx264", "-progress", logPath,uniapp.outputVideoPath};	

			}else if(options.getString("opt").equals("clearmusic")){

				// -c:v copy keeps the video stream without re-encoding and -an leaves out audio.
				complexCommand= new String[] {"-i",path,"-c:v","copy","-an","-progress",logPath,uniapp.outputVideoPath};

			}else if(options.getString("opt").equals("addmusic")){

				// musicpath is a second input; video is copied and audio is encoded as AAC at
				// 192k. Stream choice is left to FFmpeg's defaults, since no -map is given.
				complexCommand= new String[] {"-i",path,"-i",options.getString("musicpath"),"-c:v","copy","-c:a","aac", "-b:a","192k","-progress",logPath,uniapp.outputVideoPath};

			}else if(options.getString("opt").equals("clipmusic")){

				// Set before the progress thread starts, which reads it to choose the total
				// duration. A successful clip's completion callback resets it to 0.
				md.clipduration=Integer.parseInt(options.getString("clipduration"));
				// time_s and time_e are whole seconds with ".000" appended: "5" and "35" give -ss
				// 5.000 -to 35.000, a 30-second span.
				complexCommand= new String[] {"-i",path,"-ss",options.getString("time_s")+".000","-to",options.getString("time_e")+".000","-c:v","copy","-progress",logPath,uniapp.outputVideoPath};

			}
			// The poll loop runs while this is above 0, and the completion callback sets it to 0,
			// which is what ends the loop.
			md.ffmpegRun=1;
			// The callback clears md.ffmpegRun before deleting the progress file, so the poller
			// stops rather than falling into its missing-file branch.
			FFmpeg.executeAsync(complexCommand, new ExecuteCallback() {
				@Override
				public void apply(final long executionId, final int returnCode) {
					md.ffmpegRun=0;
					if(progressFile.exists()){
						Log.e("ffmpeg","progressFile status del="+progressFile.delete());
					}

					// Any positive return code is a failure. Zero or less goes down the success
					// path, which still checks that the output file exists.
					if (returnCode > 0) {

						Log.e("ffmpeg","outputVideoPath Fail");

						JSONObject data1=new JSONObject();
						data1.put("code","0");
						data1.put("msg","ffmpeg fail");
						uniapp.outputVideoPath="";
						uniapp.ffmpegCallback.invoke(data1);
						uniapp.ffmpegCallback=null;

					} else {

						Log.e("ffmpeg","outputVideoPath Success");
						File outVideo=new File(uniapp.outputVideoPath);
						if(!outVideo.exists()){
							JSONObject data1=new JSONObject();
							data1.put("code","0");
							data1.put("msg","输出文件不存在");
							uniapp.outputVideoPath="";
							uniapp.ffmpegCallback.invoke(data1);
							uniapp.ffmpegCallback=null;

						}else{

							Log.e("ffmpeg","outputVideoPath file exists");

							// Size is the output length in bytes, sent as a string.
							String size=String.valueOf(outVideo.length());
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							retriever.setDataSource(uniapp.outputVideoPath);

							// Video jobs report width, height and a cover frame; clipmusic
							// produces audio and reports its duration instead.
							if(!options.getString("opt").equals("clipmusic")){

								String width=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
								String height=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
								String cover="";
								// Takes the sync frame closest to time 0. It is sent as a JPEG at
								// quality 100, Base64.DEFAULT encoded (which inserts line breaks),
								// inside a data URI that JS can use directly.
								Bitmap bp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
								try{ retriever.release(); }catch(IOException e){ e.printStackTrace(); }
								if(bp!=null){
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									bp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
									cover ="data:image/jpeg;base64,"+Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
								}

								JSONObject data1=new JSONObject();
								data1.put("code","1");
								data1.put("msg","成功");
								data1.put("path",uniapp.outputVideoPath);
								// path and pathreal carry the same file path here; picker results
								// use them for a URI and a file path.
								data1.put("pathreal",uniapp.outputVideoPath);
								data1.put("width",width);
								data1.put("height",height);
								data1.put("size",size);
								data1.put("cover",cover);
								data1.put("ffmpeg",options.getString("opt"));
								uniapp.outputVideoPath="";
								uniapp.ffmpegCallback.invoke(data1);
								uniapp.ffmpegCallback=null;

							}else{

								// clipduration is read and reset before the metadata parse, so a
								// later job never sees this value.
								int clipDuration=md.clipduration;
								md.clipduration=0;
								String musicDuration=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								try{ retriever.release(); }catch(IOException e){ e.printStackTrace(); }
								// METADATA_KEY_DURATION is in milliseconds and integer division
								// truncates: 30999 ms gives "30".
								String duration=String.valueOf(Long.valueOf(musicDuration)/1000);
								int durationSeconds=Integer.parseInt(duration);

								// The clip passes when its length in whole seconds is at most
								// clipduration. With clipduration 30, a 30999 ms output passes as
								// 30 and a 31000 ms output fails as 31.
								if(durationSeconds>clipDuration){

									JSONObject data1=new JSONObject();
									data1.put("code","0");
									data1.put("msg","裁剪失败");
									data1.put("music_duaration",durationSeconds);
									data1.put("clip_duaration",clipDuration);
									data1.put("clip_size",size);
									data1.put("musicPath",path);
									data1.put("ffmpeg",options.getString("opt"));
									uniapp.outputVideoPath="";
									uniapp.ffmpegCallback.invoke(data1);
									uniapp.ffmpegCallback=null;								

								}else{

									JSONObject data1=new JSONObject();
									data1.put("code","1");
									data1.put("msg","成功");
									data1.put("path",uniapp.outputVideoPath);
									data1.put("pathreal",uniapp.outputVideoPath);
									data1.put("size",size);
									data1.put("duration",duration);
									data1.put("ffmpeg",options.getString("opt"));
									uniapp.outputVideoPath="";
									uniapp.ffmpegCallback.invoke(data1);
									uniapp.ffmpegCallback=null;

								}

							}

						}

					}
				}
			});

			// Polls the progress file once a second and sends keep-alive progress messages until
			// md.ffmpegRun drops to 0. It uses callback itself, as the completion callback clears
			// the shared field.
			new Thread(() -> {
				try {

					// time is only used in messages. In the clip case it holds seconds, otherwise
					// the source duration in milliseconds.
					String time=null;
					int totalDur=0;

					// The source is opened once to get the total. totalDur is in milliseconds
					// either way: clipduration 30 gives 30000.
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();

					retriever.setDataSource(path);

					if(md.clipduration>0){
						totalDur=md.clipduration*1000;
						time=String.valueOf(md.clipduration);

						Log.e("ffmpeg","outputVideoPath====>time:"+time+",totalDur="+totalDur);

					}else{
						time=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);	
						totalDur=Integer.parseInt(time);
						Log.e("ffmpeg","outputVideoPath====>time:"+time+",totalDur="+totalDur);
					}

					retriever.release();

					// i counts one-second passes and is reported as usetime. pass_time builds up
					// the simulated progress used when real progress can't be used.
					int i=0;
					int pass_time=0;

					while (md.ffmpegRun>0) {

						Log.e("ffmpeg","outputVideoPath====>");

						if (progressFile.exists()) {

							// The whole file is re-read each pass. FFmpeg appends a block per
							// update, so the last out_time line wins and dura ends as the latest
							// position.
							FileInputStream is = new FileInputStream(logPath);
							InputStreamReader streamReader = new InputStreamReader(is);
							BufferedReader reader = new BufferedReader(streamReader);
							String line = null,value =null,hours=null,outTime="";
							int dura=0;

							try { while ((line = reader.readLine()) != null) {

								if (line.indexOf("out_time=")!= -1) {

									Log.e("ffmpeg=====",line);
									value = line.replace("out_time=","");
									// out_time has the form HH:MM:SS.micro, and values without ':'
									// at index 2 are skipped. "00:01:05.500000" gives
									// (0*3600+1*60+5)*1000 + 500000/1000 = 65500 ms.
									if (value.substring(2, 3).equals(":")) {

										Log.e("ffmpeg=====str",value);

										hours = value.substring(0, 2); //时
										String minutes = value.substring(3, 5); //分
										String seconds = value.substring(6, 8); //秒
										dura = ((Integer.parseInt(hours) * 3600 + Integer.parseInt(minutes) * 60 + Integer.parseInt(seconds)) * 1000)+(Integer.parseInt(value.substring(9))/1000);
										outTime=value;
									}
								}
							}

							} finally { is.close(); }
							// Computed before the totalDur check. Float division by 0 yields NaN
							// or Infinity rather than an exception, and the result is not used in
							// that case.
							float pass = ((float) dura / totalDur) * 100;

							// With totalDur 130000 and dura 65500, pass is 50.38 and the message
							// carries "50.38%".
							if(totalDur>0){

								// A pass above 100 means out_time went past the known total. The
								// message then carries simulated progress and an exception field
								// instead of duration values.
								if(pass<=100){

									String bf = String.format("%.2f%%", pass);
									Log.e("ffmpeg=====转换总时长","dura="+dura+",totalDur="+totalDur+",进度="+bf);
									JSONObject data1=new JSONObject();
									data1.put("code","0");
									data1.put("progress",bf);
									data1.put("duration",dura);
									data1.put("durationTotal",totalDur);
									data1.put("usetime",i+"秒");
									callback.invokeAndKeepAlive(data1);

								}else{

									// nextInt(11) yields 0 to 10 inclusive, added to pass_time
									// each pass and measured against totalDur in milliseconds.
									int wa2=new Random().nextInt(11);
									pass_time+=wa2;

									// Once pass_time reaches totalDur it is stepped back by one.
									if(pass_time>=totalDur){

										pass_time--;

									}

									pass = ((float) pass_time / totalDur) * 100;
									String bf = String.format("%.2f%%", pass);		

									JSONObject data1=new JSONObject();
									data1.put("code","0");
									data1.put("msg","进度异常,code="+dura+","+totalDur+","+time);
									data1.put("exception","进度异常");
									data1.put("progress",bf);
									data1.put("usetime",i+"秒");
									data1.put("outTime",outTime);
									callback.invokeAndKeepAlive(data1);

								}

							}else{

								// Reached when the source gave no positive duration. totalDur
								// becomes positive here, so from the next pass the real-progress
								// branch is used, and it reports dura against this made-up total.
								int wa=new Random().nextInt(11);

								pass_time+=wa;
								// no known total duration: assume one just ahead of the simulated progress
								totalDur=wa+pass_time;

								// After the assignment above, pass_time equals totalDur only when
								// wa is 0. For example, pass_time 12 after adding wa 4 gives
								// totalDur 16 and "75.00%".
								if(pass_time>=totalDur){

									pass_time--;

								}

								pass = ((float) pass_time / totalDur) * 100;
								String bf = String.format("%.2f%%", pass);		

								JSONObject data1=new JSONObject();
								data1.put("code","0");
								data1.put("msg","进度异常,code="+dura+","+totalDur+","+time);
								data1.put("exception","进度异常");
								data1.put("progress",bf);
								data1.put("usetime",i+"秒");
								data1.put("outTime",outTime);
								callback.invokeAndKeepAlive(data1);

							}

						} else {

							// The progress file is missing, for example before FFmpeg first writes
							// it. The same simulation runs, but a known totalDur is kept.
							int wa=new Random().nextInt(11);

							pass_time+=wa;

							if(totalDur<=0){
								// no known total duration: assume one just ahead of the simulated progress
								totalDur=wa+pass_time;
							}

							if(pass_time>=totalDur){

								pass_time--;

							}

							float pass = ((float) pass_time / totalDur) * 100;
							String bf = String.format("%.2f%%", pass);		

							JSONObject data1=new JSONObject();
							data1.put("code","0");
							data1.put("msg","ffmpeg日志文件不存在");
							data1.put("exception","日志文件不存在");
							data1.put("progress",bf);
							data1.put("usetime",i+"秒");
							callback.invokeAndKeepAlive(data1);

						}
						i++;
						// This sets the one-second polling period; an interrupt ends up in the
						// catch below.
						Thread.sleep(1000);
					}
				}catch(Exception e) {
					e.printStackTrace();
					JSONObject data1=new JSONObject();
					data1.put("code","0");
					data1.put("msg","进度异常");
					callback.invokeAndKeepAlive(data1);
				}
			}).start();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult000",requestCode+","+resultCode);
		JSONObject reData=new JSONObject();
		switch(requestCode) {
			case 100:
				// A null data, as from a cancelled picker, gives code 0. resultCode is not checked
				// here.
				Uri rs=data!=null?data.getData():null;
				Log.e("onActivityResult-100",rs+"");
				if(rs!=null){
					reData.put("code", "1");
					reData.put("msg", "成功");
					reData.put("type", "image");
					// For images, path is the content URI string as returned, not a file path.
					reData.put("path", rs.toString());
				}else{
					reData.put("code", "0");
					reData.put("msg", "失败,");
				}
				uniapp.jsCallback.invoke(reData);
				uniapp.jsCallback=null;
				break;
			case 101:
				Uri rs2=data!=null?data.getData():null;
				Log.e("onActivityResult-101",rs2+"");
				if(rs2!=null){
					String VDFileUrl = rs2.toString();
					String realpath=getPath(mUniSDKInstance.getContext(), rs2, "video");
					Log.e("onActivityResult-101",realpath);
					// Paths containing "Camera/" or "camera/" are used in place. Others are copied
					// into the external cache as VID_<millis>.mp4, and pathreal then names the
					// copy.
					if(realpath.indexOf("Camera/")!=-1||realpath.indexOf("camera/")!=-1){

					}else{
						// realpath is reassigned only after the source opens, so a source that
						// can't be opened keeps its original path and is judged by the checks
						// below. transferFrom copies size() bytes from position 0.
						try (FileChannel iChannel = new FileInputStream(realpath).getChannel()) {
							realpath=mUniSDKInstance.getContext().getExternalCacheDir().getPath()+"/VID_"+System.currentTimeMillis()+".mp4";
							try (FileChannel oChannel = new FileOutputStream(realpath).getChannel()) {
								oChannel.transferFrom(iChannel, 0, iChannel.size());
							}
						}catch(IOException e){
							e.printStackTrace();
						}
					}
					File file=new File(realpath);
					if(file.exists()){
						// A zero-length file is reported as damaged without opening the retriever.
						if(file.length()>0){
							String size=String.valueOf(file.length());
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							try {
								retriever.setDataSource(realpath);
								String time=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								// A missing duration makes Long.valueOf throw. That lands in the
								// catch below and reports the format error; finally releases the
								// retriever either way.
								String duration=String.valueOf(Long.valueOf(time)/1000);
								String width=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
								String height=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
								// Width, height and rotation are metadata strings and are null
								// when the key is absent.
								String rotation=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
								String cover="";
								Bitmap bp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
								if(bp!=null){
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									bp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
									cover ="data:image/jpeg;base64,"+Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
								}

								reData.put("code", "1");
								reData.put("msg", "成功");
								reData.put("type", "video");
								reData.put("path", VDFileUrl);
								reData.put("pathreal", realpath);
								reData.put("duration", duration);
								reData.put("width",width);
								reData.put("height",height);
								reData.put("rotation",rotation);
								reData.put("size",size);
								reData.put("cover", cover);

							}catch(Exception e) {
								e.printStackTrace();
								reData.put("code", "0");
								reData.put("msg", "失败,文件不完整或格式不正确");
							}finally{
								try{ retriever.release(); }catch(IOException e){ e.printStackTrace(); }
							}
						}else{
							Log.e("onActivityResult-101","文件有破损");
							reData.put("code", "0");
							reData.put("msg", "失败,文件有破损");
						}
					}else{
						reData.put("code", "0");
						reData.put("msg", "失败,文件不存在");
					}
				}else{
					reData.put("code", "0");
					reData.put("msg", "失败,文件地址不存在");
				}
				uniapp.jsCallback.invoke(reData);
				uniapp.jsCallback=null;
				break;	
			case 102:
				// Case 102 ignores data and takes its path from md.imgtempUri once a photo is taken.
				Log.e("onActivityResult-102",md.imgtempUri+"");
				if(resultCode==Activity.RESULT_OK&&md.imgtempUri!=null){
					reData.put("code", "1");
					reData.put("msg", "成功");
					reData.put("type", "image");
					reData.put("path", md.imgtempUri.toString());
				}else{
					reData.put("code", "0");
					reData.put("msg", "失败");
				}
				uniapp.jsCallback.invoke(reData);
				uniapp.jsCallback=null;
				break;
			// Same flow as request code 101, but the picked file is read in place with no copy
			// into the cache.
			case 103:
				Uri rs3=data!=null?data.getData():null;
				Log.e("onActivityResult-103",rs3+"");
				if(rs3!=null){
					String VDFileUrl = rs3.toString();
					String realpath=getPath(mUniSDKInstance.getContext(), rs3, "video");
					Log.e("onActivityResult-103",realpath);
					File file=new File(realpath);
					if(file.exists()){
						if(file.length()>0){
							String size=String.valueOf(file.length());
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							try {
								retriever.setDataSource(realpath);				
								String time=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								String duration=String.valueOf(Long.valueOf(time)/1000);
								String width=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
								String height=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
								String rotation=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
								String cover="";
								Bitmap bp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
								if(bp!=null){
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									bp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
									cover ="data:image/jpeg;base64,"+Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
								}

								reData.put("code", "1");
								reData.put("msg", "成功");
								reData.put("type", "video");
								reData.put("path", VDFileUrl);
								reData.put("pathreal", realpath);
								reData.put("duration", duration);
								reData.put("width",width);
								reData.put("height",height);
								reData.put("rotation",rotation);
								reData.put("size",size);
								reData.put("cover", cover);

							}catch(Exception e) {
								e.printStackTrace();
								reData.put("code", "0");
								reData.put("msg", "失败,文件不完整或格式不正确");
							}finally{
								try{ retriever.release(); }catch(IOException e){ e.printStackTrace(); }
							}
						}else{
							reData.put("code", "0");
							reData.put("msg", "失败,文件有破损");
						}
					}else{
						reData.put("code", "0");
						reData.put("msg", "失败,文件不存在");
					}
				}else{
					reData.put("code", "0");
					reData.put("msg", "失败,文件地址不存在");
				}
				uniapp.jsCallback.invoke(reData);
				uniapp.jsCallback=null;
				break;	
			case 104:
				Uri rs4=data!=null?data.getData():null;
				Log.e("onActivityResult-104",rs4+"");
				if(rs4!=null){
					String MPFileUrl = rs4.toString();
					// Audio is resolved with the audio columns of MediaStore.
					String realpath=getPath(mUniSDKInstance.getContext(), rs4, "audio");
					Log.e("onActivityResult-104",realpath);
					File file=new File(realpath);
					if(file.exists()){
						if(file.length()>0){
							String size=String.valueOf(file.length());
							String apppath="";
							// Non-camera audio is copied into the cache as <millis>.mp3 whatever
							// its original format. Duration is still read from realpath, while
							// pathreal reports the copy.
							if(realpath.indexOf("Camera/")!=-1||realpath.indexOf("camera/")!=-1){
								apppath=realpath;
							}else{
								try (FileChannel iChannel = new FileInputStream(realpath).getChannel()) {
									apppath=mUniSDKInstance.getContext().getExternalCacheDir().getPath()+"/"+System.currentTimeMillis()+".mp3";
									try (FileChannel oChannel = new FileOutputStream(apppath).getChannel()) {
										oChannel.transferFrom(iChannel, 0, iChannel.size());
									}
								}catch(IOException e){
									e.printStackTrace();
									Log.e("onActivityResult-104","文件移到应用的临时目录失败");
									reData.put("code", "0");
									reData.put("msg", "失败,文件移到应用的临时目录失败");
								}
							}
							// Only read when the copy did not already fail.
							if(reData.isEmpty()) try {
								MediaMetadataRetriever retriever = new MediaMetadataRetriever();
								retriever.setDataSource(realpath);
								String time=retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
								String duration=String.valueOf(Long.valueOf(time)/1000);
								retriever.release();

								reData.put("code", "1");
								reData.put("msg", "成功");
								reData.put("type", "audio");
								reData.put("path", MPFileUrl);
								reData.put("pathreal", apppath);
								reData.put("duration", duration);
								reData.put("size",size);

							}catch(Exception e) {
								e.printStackTrace();
								reData.put("code", "0");
								reData.put("msg", "失败,文件不完整或格式不正确");
							}
						}else{
							reData.put("code", "0");
							reData.put("msg", "失败,文件有破损");
						}
					}else{
						reData.put("code", "0");
						reData.put("msg", "失败,文件不存在");
					}
				}else{
					reData.put("code", "0");
					reData.put("msg", "失败,文件地址不存在");
				}
				uniapp.jsCallback.invoke(reData);
				uniapp.jsCallback=null;
				break;
			// Unknown request codes still answer a pending callback, so JS is never left
			// waiting.
			default:
				if(uniapp.jsCallback==null) break;
				reData.put("code", "0");
				reData.put("msg", "失败");
				uniapp.jsCallback.invoke(reData);
				uniapp.jsCallback=null;
		}
	}

	/**
	 * Returns null for a null context or URI. Otherwise it picks a resolver by SDK level, and type
	 * "audio" selects audio columns while any other value selects video columns.
	 */
	public static String getPath(Context context, Uri uri, String type) {
		if (context == null || uri == null)
			return null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return getRealPathFromURI_BelowAPI11(context, uri, type);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return getRealPathFromURI_API11to18(context, uri, type);
		return getRealPathFromURI_API19(context, uri, type);
	}

	/**
	 * Queries the given URI itself for the DATA column of its first row. It returns "" when the
	 * query gives no cursor. The API 19 resolver also falls back to this for non-document URIs.
	 */
	public static String getRealPathFromURI_BelowAPI11(Context context, Uri uri, String type) {
		String path = "";
		if(type.equals("audio")){
			String[] projection = {MediaStore.Audio.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
			}
		}else{
			String[] projection = {MediaStore.Video.Media.DATA};
			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * Same query as the pre-API-11 resolver, but via CursorLoader; loadInBackground is called
	 * directly, so it runs on the caller's thread.
	 */
	public static String getRealPathFromURI_API11to18(Context context, Uri uri, String type) {
		String path = "";
		if(type.equals("audio")){
			String[] projection = {MediaStore.Audio.Media.DATA};
			CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
			Cursor cursor=loader.loadInBackground();
			if(cursor != null){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
			}
		}else{
			String[] projection = {MediaStore.Video.Media.DATA};
			CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
			Cursor cursor=loader.loadInBackground();
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * getPath only calls this on KitKat and above. Document URIs are resolved through MediaStore;
	 * other URIs go to the direct DATA query.
	 */
	public static String getRealPathFromURI_API19(Context context, Uri uri, String type) {
		String path = "";
		if(type.equals("audio")){
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
				!DocumentsContract.isDocumentUri(context, uri)) {
				return getRealPathFromURI_BelowAPI11(context, uri, type);
			}
			String documentId = DocumentsContract.getDocumentId(uri);
			// Document ids have the form "<kind>:<id>". For example, "audio:42" gives id "42". An
			// id without ':' matches no row.
			String[] split = documentId.split(":");
			String id = split.length>1?split[1]:"";
			String selection = MediaStore.Audio.Media._ID + "=?";
			String[] selectionArgs = {id};
			// The id is looked up by _ID in the external audio table, so only documents backed by
			// a media row resolve this way.
			Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String[] projection = {MediaStore.Audio.Media.DATA};
			try(Cursor cursor = context.getContentResolver().query(
				contentUri, projection, selection, selectionArgs, null)){
				if (cursor != null && cursor.moveToFirst()) {
					int columnindex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
					path = cursor.getString(columnindex);
				} else if(documentId.indexOf("raw:/")!=-1&&(documentId.lastIndexOf(".mp3")>0||documentId.lastIndexOf(".wav")>0||documentId.lastIndexOf(".aac")>0||documentId.lastIndexOf(".flac")>0)){
					path=documentId.replace("raw:","");
				}
			} catch (Exception e) {
				if(documentId.indexOf("raw:/")!=-1){
					if(documentId.lastIndexOf(".mp3")>0||documentId.lastIndexOf(".wav")>0||documentId.lastIndexOf(".aac")>0||documentId.lastIndexOf(".flac")>0){
						path=documentId.replace("raw:","");
					}
				}
			}
		}else{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
				!DocumentsContract.isDocumentUri(context, uri)) {
				return getRealPathFromURI_BelowAPI11(context, uri, type);
			}
			String documentId = DocumentsContract.getDocumentId(uri);
			String[] split = documentId.split(":");
			String id = split.length>1?split[1]:"";
			// The video branch mirrors the audio one, using the video table and a list of video
			// extensions.
			String selection = MediaStore.Video.Media._ID + "=?";
			String[] selectionArgs = {id};
			Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] projection = {MediaStore.Video.Media.DATA};
			try(Cursor cursor = context.getContentResolver().query(
				contentUri, projection, selection, selectionArgs, null)){
				if (cursor != null && cursor.moveToFirst()) {
					int columnindex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					path = cursor.getString(columnindex);
				} else if((documentId.indexOf("raw:/")!=-1&&(documentId.lastIndexOf(".mp4")>0||documentId.lastIndexOf(".avi")>0||documentId.lastIndexOf(".mov")>0||documentId.lastIndexOf(".wmv")>0||documentId.lastIndexOf(".mpg")>0||
					   documentId.lastIndexOf(".mpeg")>0||documentId.lastIndexOf(".rm")>0))){
					path=documentId.replace("raw:","");
				}
			} catch (Exception e) {
				// The query failure is logged, and then the same raw-path test as above runs.
				Log.e("FileUtils", String.format(Locale.getDefault(), "getDataColumn: [%s]", e.getMessage()), e);
				if((documentId.indexOf("raw:/")!=-1&&(documentId.lastIndexOf(".mp4")>0||documentId.lastIndexOf(".avi")>0||documentId.lastIndexOf(".mov")>0||documentId.lastIndexOf(".wmv")>0||documentId.lastIndexOf(".mpg")>0||
				   documentId.lastIndexOf(".mpeg")>0||documentId.lastIndexOf(".rm")>0))){
					path=documentId.replace("raw:","");
				}
			}
		}
		// When nothing matches, the result is "". Callers then build File(""), which does not
		// exist, so the answer is the file-not-found message.
		return path;
	}
	
}
