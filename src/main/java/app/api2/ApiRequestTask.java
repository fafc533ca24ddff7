/*
 * Runs one of six HTTP calls to fixed endpoints, chosen by endpointIndex, as the performRequest
 * body that AsyncLoader declares. Each branch sets the request and reply field names on a
 * JsonParser subclass and, where the call posts, builds a JSON body from args. It sends with
 * postRequest or fetchPage, parses the reply into a map for the parser's keys and wraps that map
 * in a record. The record's resultCode is copied into the returned CallResult, whose data holds
 * the record.
 */
package app.api2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import app.data.CallResult;
import app.data.LinkRecord;
import app.data.ListRecord;
import app.data.ProfileRecord;
import app.data.SampleRecord;
import app.data.TicketRecord;
import app.network.NetworkUtils;
import app.response.CardParser;
import app.response.JsonParser;
import app.response.StationParser;
import app.util2.AppUtils;
import model.BaseRecord;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * endpointIndex is fixed at construction, so each instance always makes the same call.
 */
public final class ApiRequestTask extends AsyncLoader {
    public final int endpointIndex;

    public ApiRequestTask(Context ctx, int requestCode) {
        super(ctx);
        this.endpointIndex = requestCode;
    }

    @Override
    public final CallResult performRequest() {
        // Index 0 to 4 reach the authcode, link URL, logout, one-time-token and station calls; any
        // other value, negative ones included, takes the version-info default.
        switch (endpointIndex) {
            case 0: {
                CallResult result = new CallResult();
                JsonParser parser = new CardParser(9);
                // secondaryKeys and args are both set before buildJson, each with one entry:
                // business_kbn and "10".
                parser.secondaryKeys = new String[]{"business_kbn"};
                ArrayList<String> args = new ArrayList<>();
                args.add("10");
                String body = parser.buildJson(args);
                String response = NetworkUtils.postRequest(this.context,
                        "https://api.rewards-app.example/appApi/authcodeRequestC", body);
                // extraKeys is set only after the body is built, so these names matter only for
                // the reply, where the map parsed for allKeys() is then read by them.
                parser.extraKeys = new String[]{"error_msg", "mask_maddr"};
                HashMap fields = JsonParser.parseJsonToMap(response, parser.allKeys());
                ProfileRecord profile = new ProfileRecord(parser.toEntity(fields));
                String[] extra = (String[]) parser.extraKeys;
                // The first extra key, error_msg, is what fills nickname.
                profile.nickname = (String) fields.get(extra[0]);
                String maskedAddress = (String) fields.get(extra[1]);
                result.resultCode = (String) profile.resultCode;
                result.data = profile;
                return result;
            }
            case 1: {
                CallResult result = new CallResult();
                JsonParser parser = new CardParser();
                parser.secondaryKeys = new String[0];
                parser.extraKeys = new String[]{"link_list"};
                // A GET with no body; checkNotNull throws before parsing if fetchPage returns
                // null.
                String response = NetworkUtils.fetchPage(this.context,
                        "https://api.rewards-app.example/appApi/getLinkUrl");
                Intrinsics.checkNotNull(response);
                HashMap fields = JsonParser.parseJsonToMap(response, parser.allKeys());
                TicketRecord ticket = new TicketRecord(parser.toEntity(fields));
                // The link_list value is stored as a string in ticketNo.
                ticket.ticketNo = (String) fields.get(((String[]) parser.extraKeys)[0]);
                result.resultCode = (String) ticket.resultCode;
                result.data = ticket;
                return result;
            }

            case 2: {
                String memberNo;
                String body;

                CallResult result = new CallResult();
                JsonParser parser = new CardParser();
                // Logout posts the stored member number under jrep_member_num and asks for no
                // extra reply fields.
                parser.secondaryKeys = new String[]{"jrep_member_num"};
                parser.extraKeys = new String[0];
                Context ctx = this.context;
                memberNo = AppUtils.getMemberNumber(ctx);
                ArrayList<String> args = new ArrayList<>();
                args.add(memberNo);
                body = parser.buildJson(args);

                String url = "https://api.rewards-app.example/appApi/logout";
                String response = NetworkUtils.postRequest(ctx, url, body);
                // Only the primary keys are parsed, and the value of the first is used as the
                // return code for both the record and the CallResult.
                String[] keys = (String[]) parser.primaryKeys;
                HashMap fields = JsonParser.parseJsonToMap(response, keys);
                BaseRecord authResult = new BaseRecord(0);
                String retCode = (String) fields.get(keys[0]);
                authResult.resultCode = retCode;
                result.resultCode = retCode;
                result.data = authResult;
                return result;
            }

            case 3: {
                String memberNo;
                String body;

                CallResult result = new CallResult();

                // CardParser(13) is used without setting secondaryKeys or extraKeys, and
                // parseCardInfo turns the whole reply into the record.
                CardParser parser = new CardParser(13);

                Context ctx = this.context;
                memberNo = AppUtils.getMemberNumber(ctx);
                ArrayList<String> args = new ArrayList<>();
                args.add(memberNo);
                body = parser.buildJson(args);

                String url = "https://api.rewards-app.example/appApi/onetimetoken";
                String response = NetworkUtils.postRequest(ctx, url, body);
                BaseRecord authResult = parser.parseCardInfo(response);
                result.resultCode = (String) authResult.resultCode;
                result.data = authResult;
                return result;
            }

            case 4: {
                CallResult result = new CallResult();
                StationParser parser = new StationParser();
                String endpoint = "https://api.rewards-app.example/appApi/stationLocationInfo";
                String response = NetworkUtils.fetchPage(this.context, endpoint);
                Intrinsics.checkNotNull(response);
                HashMap fields = JsonParser.parseJsonToMap(response, parser.allKeys());
                ListRecord top = new ListRecord(parser.toEntity(fields));
                // items is set to an empty list first and then replaced by the converted list, so
                // it stays empty when station_list has no entries.
                top.items = new ArrayList<>();

                ArrayList<SampleRecord> converted = new ArrayList<>();
                String[] stationKeys = parser.stationKeys;
                // Each object in the station_list array becomes a map read through stationKeys;
                // the loop below needs at least five keys, in the order id, heading, summary,
                // image, source.
                ArrayList<Map> raw = (ArrayList<Map>) JsonParser.parseJsonArray(stationKeys, "station_list", response);
                for (Map item : raw) {
                    SampleRecord sample = new SampleRecord();
                    sample.id = (String) item.get(stationKeys[0]);
                    sample.heading = (String) item.get(stationKeys[1]);
                    sample.summary = (String) item.get(stationKeys[2]);
                    sample.image = (String) item.get(stationKeys[3]);
                    sample.source = (String) item.get(stationKeys[4]);
                    converted.add(sample);
                }
                top.items = converted;

                result.resultCode = (String) top.resultCode;
                result.data = top;
                return result;
            }
            default: {
                CallResult result = new CallResult();
                JsonParser parser = new CardParser();
                parser.secondaryKeys = new String[0];
                // Six reply fields beyond the base ones; the branch below reads them by position,
                // except android_latest_version, which it reads by its literal name.
                parser.extraKeys = new String[]{"station_location_version", "android_version", "ios_version", "area_stay_time", "upd_dt", "android_latest_version"};
                String requestUrl = "https://api.rewards-app.example/appApi/versioninfo";
                String body = NetworkUtils.fetchPage(this.context, requestUrl);
                Intrinsics.checkNotNull(body);
                // An empty reply skips parsing and sets the code 9000 with no data.
                if (StringUtils.isNotEmpty(body)) {
                    HashMap fields = JsonParser.parseJsonToMap(body, parser.allKeys());
                    LinkRecord release = new LinkRecord(parser.toEntity(fields));
                    // Index 0, station_location_version, goes to url; index 1, android_version, to
                    // label; index 2, ios_version, and index 4, upd_dt, only to locals; index 3,
                    // area_stay_time, to icon.
                    release.url = (String) fields.get(((String[]) parser.extraKeys)[0]);
                    release.label = (String) fields.get(((String[]) parser.extraKeys)[1]);
                    String androidVersion = (String) fields.get(((String[]) parser.extraKeys)[2]);
                    release.icon = (String) fields.get(((String[]) parser.extraKeys)[3]);
                    String updateDate = (String) fields.get(((String[]) parser.extraKeys)[4]);
                    release.target = (String) fields.get("android_latest_version");
                    result.resultCode = (String) release.resultCode;
                    result.data = release;
                } else {
                    result.resultCode = "9000";
                }
                return result;
            }
        }
    }
}
