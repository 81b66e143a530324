package com.soltefen.mecabo.beem.service.aidl;

interface IChatManager {
}
