/*
 * ActiveAndroid row that holds a locally composed message until it is sent. parseChat turns the
 * row into a Chat under the current account, and getHttpParams turns the same fields into request
 * name-value pairs. Both read the columns as stored, so the fields must be set before either is
 * called.
 */
package com.garmeren.android.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.garmeren.android.AppConfiguration;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class Temp extends Model {

        @Column(name = "eventid")
        public Long eventid;

        @Column(name = "fileurl")
        public String fileurl;

        @Column(name = "pageurl")
        public String pageurl;

        @Column(name = "audiourl")
        public String audiourl;

        @Column(name = "type")
        public Integer type;

        @Column(name = "subtype")
        public Integer subtype;

        @Column(name = "referenceid")
        public Long referenceid;

        @Column(name = "fromid")
        public Long fromid;

        /**
         * Sent under the "photoid" parameter name, and copied into Chat.Points only when to is
         * set.
         */
        @Column(name = "points")
        public Long points;

        @Column(name = "cid")
        public Long cid;

        @Column(name = "title")
        public String title;

        @Column(name = "message")
        public String message;

        @Column(name = "address")
        public String address;

        @Column(name = "lat")
        public Double lat;

        @Column(name = "log")
        public Double log;

        @Column(name = "radius")
        public Double radius;

        @Column(name = "takentime")
        public Long takentime;

        @Column(name = "allowpin")
        public Integer allowpin;

        @Column(name = "roomid")
        public Long roomid;

        @Column(name = "timer")
        public Integer timer;

        /**
         * Stored in the "towho" column. Whether it is set also decides whether parseChat copies
         * points and whether a "to" parameter is sent.
         */
        @Column(name = "towho")
        public Long to;

        /**
         * Uses the local database id, which parseChat negates to form the Chat ID.
         */
        @Override
        public Long getID() {
                return getDbId();
        }

        /**
         * Builds a new Chat from this row without saving anything. Names come from the given user,
         * AccountID from AppConfiguration and FollowingID from eventid. The single takentime value
         * fills TakenTime, CreateTime and ModifyTime. user must be non-null, since its fields are
         * read directly.
         */
        public Chat parseChat(User user) {
                Chat chat = new Chat();
                // Row 7, for example, gives chat ID -7. getDbId must be non-null here, because the
                // negation unboxes it.
                chat.ID = -getDbId();
                chat.AccountID = AppConfiguration.get().ACCOUNT_ID;
                chat.m_FirstName = user.FirstName;
                chat.m_LastName = user.LastName;
                chat.Type = type;
                chat.SubType = subtype;
                chat.FromID = fromid;
                chat.ReferenceID = referenceid;
                chat.FollowingID = eventid;
                chat.Title = title;
                chat.Message = message;
                chat.Address = address;
                chat.Lat = lat;
                chat.Log = log;
                chat.Radius = radius;
                chat.FileUrl = fileurl;
                chat.AudioUrl = audiourl;
                chat.PageUrl = pageurl;
                chat.TakenTime = takentime;
                chat.CreateTime = takentime;
                chat.ModifyTime = takentime;
                // Without a recipient, chat.Points is left untouched.
                if (to != null) {
                    chat.Points = points;
                }
                return chat;
        }

        /**
         * Builds the parameters in a fixed order. room, type, subtype and takentime are always
         * added, even when null. Strings are added only when non-empty, and the other numbers only
         * when non-null.
         */
        public List<NameValue> getHttpParams() {
                List<NameValue> values = new ArrayList<>();
                values.add(new NameValue("room", roomid));
                if (!TextUtils.isEmpty(title)) {
                        values.add(new NameValue("title", title));
                }
                if (!TextUtils.isEmpty(message)) {
                        values.add(new NameValue("message", message));
                }
                values.add(new NameValue("type", type));
                values.add(new NameValue("subtype", subtype));
                // geocode joins lat, log and radius with commas, so 1.5, 2.5 and 100.0 give
                // "1.5,2.5,100.0". It is sent only when Util.validateLocation accepts lat and log.
                if (Util.validateLocation(lat, log)) {
                        values.add(new NameValue("geocode", lat + "," + log + "," + radius));
                }
                if (!TextUtils.isEmpty(address)) {
                        values.add(new NameValue("address", address));
                }
                values.add(new NameValue("takentime", takentime));
                if (!TextUtils.isEmpty(fileurl)) {
                        values.add(new NameValue("fileurl", fileurl));
                }
                if (!TextUtils.isEmpty(pageurl)) {
                        values.add(new NameValue("pageurl", pageurl));
                }
                // points goes out under the name "photoid", not "points".
                if (points != null) {
                        values.add(new NameValue("photoid", points));
                }
                if (allowpin != null) {
                        values.add(new NameValue("allowpin", allowpin));
                }
                if (fromid != null) {
                        values.add(new NameValue("fromid", fromid));
                }
                if (referenceid != null) {
                        values.add(new NameValue("referenceid", referenceid));
                }
                if (timer != null) {
                        values.add(new NameValue("timer", timer));
                }
                if (to != null) {
                        values.add(new NameValue("to", to));
                }
                return values;
        }

}
