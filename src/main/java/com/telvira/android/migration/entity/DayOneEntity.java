/*
 * Holds one imported journal entry with its text, tags, star flag, creation time, time zone and
 * uuid, plus a Location and an array of Photo records. Each type here is a plain Serializable bean
 * of fields with getters and setters and no checks. The nested types that the entry's fields refer
 * to must be Serializable too, or serializing an entry with a location or photos would fail with
 * NotSerializableException. Metadata and Weather are separate nested holders of the same kind, and
 * nothing is parsed or converted: dates and the time zone stay strings.
 */
package com.telvira.android.migration.entity;

import java.io.Serializable;

public class DayOneEntity implements Serializable {

    /**
     * Kept as the raw string that was set; no date format is enforced.
     */
    private String creationDate;
    private Location location;
    /**
     * getPhotos and setPhotos pass this array reference through without copying, so a change made
     * through either side is seen by the entity; null until set.
     */
    private Photo[] photos;
    /**
     * Defaults to false, so an entry never marked and one explicitly set unstarred look the same.
     */
    private boolean starred;
    /**
     * Shared the same way as photos: the array given to setTags is the very one getTags returns.
     */
    private String[] tags;
    private String text;
    private String timeZone;
    private String uuid;

    public String getCreationDate() {
        return creationDate;
    }

    public Location getLocation() {
        return location;
    }

    public Photo[] getPhotos() {
        return photos;
    }

    public String[] getTags() {
        return tags;
    }

    public String getText() {
        return text;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setPhotos(Photo[] photos) {
        this.photos = photos;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Metadata about one photo, not its image data; the md5 and identifier are stored as given and
     * nothing here computes or checks them.
     */
    public static class Photo implements Serializable {

        private float exposureBiasValue;
        private int height;
        private String identifier;
        private String md5;
        /**
         * Position of the photo within its entry as set; the photos array is not sorted by it
         * here.
         */
        private int orderInEntry;
        private String type;
        private int width;

        public float getExposureBiasValue() {
            return exposureBiasValue;
        }

        public int getHeight() {
            return height;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getMd5() {
            return md5;
        }

        public int getOrderInEntry() {
            return orderInEntry;
        }

        public String getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        public void setExposureBiasValue(float exposureBiasValue) {
            this.exposureBiasValue = exposureBiasValue;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public void setOrderInEntry(int orderInEntry) {
            this.orderInEntry = orderInEntry;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * A place made of free-text parts and a pair of coordinates, each stored as set.
     */
    public static class Location implements Serializable {

        private String address;
        private String administrativeArea;
        private String country;
        /**
         * Unset coordinates read 0.0, so a missing value looks like the point at latitude 0.0,
         * longitude 0.0; only a null from getLocation shows that no location was set at all.
         */
        private double latitude;
        private double longitude;
        private String placeName;

        public String getAddress() {
            return address;
        }

        public String getAdministrativeArea() {
            return administrativeArea;
        }

        public String getCountry() {
            return country;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getPlaceName() {
            return placeName;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setAdministrativeArea(String administrativeArea) {
            this.administrativeArea = administrativeArea;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public void setPlaceName(String placeName) {
            this.placeName = placeName;
        }
    }

    /**
     * Wraps a single version string, stored as given with no format check.
     */
    public static class Metadata implements Serializable {

        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    /**
     * Weather readings as set; the unit of each is only what its field name says, and no
     * conversion happens here.
     */
    public static class Weather implements Serializable {

        private String conditionsDescription;
        private float pressureMB;
        private float relativeHumidity;
        private float temperatureCelsius;
        private float visibilityKM;
        private String weatherCode;
        private String weatherServiceName;
        private float windBearing;
        /**
         * Unlike the other readings this is an int, so only whole degrees fit; a value such as
         * -3.6 must be rounded or truncated by the caller before calling setWindChillCelsius.
         */
        private int windChillCelsius;
        private float windSpeedKPH;

        public String getConditionsDescription() {
            return conditionsDescription;
        }

        public float getPressureMB() {
            return pressureMB;
        }

        public float getRelativeHumidity() {
            return relativeHumidity;
        }

        public float getTemperatureCelsius() {
            return temperatureCelsius;
        }

        public float getVisibilityKM() {
            return visibilityKM;
        }

        public String getWeatherCode() {
            return weatherCode;
        }

        public String getWeatherServiceName() {
            return weatherServiceName;
        }

        public float getWindBearing() {
            return windBearing;
        }

        public int getWindChillCelsius() {
            return windChillCelsius;
        }

        public float getWindSpeedKPH() {
            return windSpeedKPH;
        }

        public void setConditionsDescription(String conditionsDescription) {
            this.conditionsDescription = conditionsDescription;
        }

        public void setPressureMB(float pressureMB) {
            this.pressureMB = pressureMB;
        }

        public void setRelativeHumidity(float relativeHumidity) {
            this.relativeHumidity = relativeHumidity;
        }

        public void setTemperatureCelsius(float temperatureCelsius) {
            this.temperatureCelsius = temperatureCelsius;
        }

        public void setVisibilityKM(float visibilityKM) {
            this.visibilityKM = visibilityKM;
        }

        public void setWeatherCode(String weatherCode) {
            this.weatherCode = weatherCode;
        }

        public void setWeatherServiceName(String weatherServiceName) {
            this.weatherServiceName = weatherServiceName;
        }

        public void setWindBearing(float windBearing) {
            this.windBearing = windBearing;
        }

        public void setWindChillCelsius(int windChillCelsius) {
            this.windChillCelsius = windChillCelsius;
        }

        public void setWindSpeedKPH(float windSpeedKPH) {
            this.windSpeedKPH = windSpeedKPH;
        }
    }
}
