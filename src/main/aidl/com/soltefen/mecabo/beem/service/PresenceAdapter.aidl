package com.soltefen.mecabo.beem.service;

parcelable PresenceAdapter;
