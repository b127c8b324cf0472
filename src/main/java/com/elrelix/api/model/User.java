/*
 * Plain data holder filled by Jackson. The fields are private, each with a getter and a setter,
 * and the three snake_case server names are mapped with JsonProperty. Unknown properties are
 * ignored, so extra server fields do not break parsing. Being Serializable, a User can also travel
 * in an intent or bundle.
 */
package com.elrelix.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Account as sent by the server; also kept as JSON in the "api_user" preference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {
    private int id;
    private String username;
    private String email;
    private String location;
    private String occupation;
    /**
     * Role names are kept as the strings sent; nothing here turns them into the Roles enum.
     */
    private String[] roles;
    /**
     * The registration time is kept as the raw string and is not parsed into a date.
     */
    @JsonProperty("registered_on")
    private String registeredOn;
    /**
     * When the property is missing, Jackson leaves the count at its default of 0.
     */
    @JsonProperty("comment_count")
    private int commentCount;
    @JsonProperty("anecdote_count")
    private int anecdoteCount;

    /**
     * No field uses this type; roles stays a String array.
     */
    public enum Roles {
        ROLE_USER, ROLE_ADMIN
    }

    public int getAnecdoteCount() {
        return anecdoteCount;
    }

    public void setAnecdoteCount(int anecdoteCount) {
        this.anecdoteCount = anecdoteCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getRegisteredOn() {
        return registeredOn;
    }

    public void setRegisteredOn(String registeredOn) {
        this.registeredOn = registeredOn;
    }

    public String[] getRoles() {
        return roles;
    }

    public void setRoles(String[] roles) {
        this.roles = roles;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
